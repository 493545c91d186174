package top.pribenix.lumacurve.refactor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The native panel writer as the package ships it: one entry per CPU architecture. read returns
 * the program only when it is whole (its size and CRC as the package records them) and an ELF file.
 */
final class NativePanelAsset {
    static final String ENTRY = "assets/native/" + System.getProperty("os.arch") + "/lumacurve-panel";

    static byte[] read(File apk) throws Exception {
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry entry = zip.getEntry(ENTRY);
            if (entry == null) throw new IOException("安装包缺少本机主屏控制程序：" + ENTRY);
            if (entry.getSize() < 4 || entry.getSize() > 8 * 1024 * 1024) throw new IOException("主屏控制程序大小异常");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = zip.getInputStream(entry)) { input.transferTo(output); }
            byte[] program = output.toByteArray();
            CRC32 crc = new CRC32();
            crc.update(program);
            if (program.length != entry.getSize() || crc.getValue() != entry.getCrc()
                    || program[0] != 0x7f || program[1] != 'E' || program[2] != 'L' || program[3] != 'F') {
                throw new IOException("主屏控制程序校验失败");
            }
            return program;
        }
    }
}
