/*
 * Sends one command, terminated by a newline, to the panel writer's Unix domain socket and reads
 * the whole reply. It parses the trimmed reply as one JSON object, and a reply with an error key
 * becomes an IOException.
 */
package top.pribenix.lumacurve.refactor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Asks the running native panel writer over its socket; throws when no writer answers. */
final class NativePanelClient {
    static JSONObject call(String command) throws Exception {
        // If the socket file or its listener is missing, opening throws an IOException; start and
        // stop treat that as no writer running.
        try (SocketChannel channel = SocketChannel.open(UnixDomainSocketAddress.of(NativePanelRoot.SOCKET.toPath()))) {
            channel.write(ByteBuffer.wrap((command + "\n").getBytes(StandardCharsets.US_ASCII)));
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // transferTo reads to end of stream, so this blocks until the writer closes its side.
            Channels.newInputStream(channel).transferTo(reply);
            JSONObject result = new JSONObject(reply.toString(StandardCharsets.UTF_8).trim());
            if (result.has("error")) throw new IOException("主屏控制程序拒绝：" + result.optString("error"));
            return result;
        }
    }
}
