/*
 * Checks nine candidate directories in a fixed order and returns a JSON description of the first
 * one that passes every check, or an object with supported false. A failing candidate does not
 * stop the search; it only overwrites reason and detail, so the failure reported is the last one
 * seen. number reads each attribute.
 */
package top.pribenix.lumacurve.refactor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the main panel's backlight node under a sysfs root on the routes without a fold layout:
 * the lowest class/backlight/panel[0-7]-backlight (backlight_node), else class/leds/lcd-backlight
 * (display_led_node). A node counts only as regular brightness and max_brightness files, no
 * symlinks, resolving under sys/devices, with a maximum above 10 and a reading within it.
 */
final class PanelNodeDiscovery {
    static int number(File file) throws IOException {
        if (file.length() > 4096) throw new IOException("attribute_too_large");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
        // Only one to nine digits are accepted, so the value always fits an int and signs or
        // blanks are refused; for example "255\n" trims to 255.
        if (!text.matches("[0-9]{1,9}")) throw new IOException("attribute_not_number: " + file);
        return Integer.parseInt(text);
    }

    static JSONObject discover(File sys) throws JSONException {
        String reason = "panel_node_missing", detail = "";
        // Ports 0 to 7 are the panelN-backlight names; port 8, the LED fallback, is reached only
        // if none of them returned.
        for (int port = 0; port < 9; port++) {
            File node = port < 8 ? new File(sys, "class/backlight/panel" + port + "-backlight")
                    : new File(sys, "class/leds/lcd-backlight");
            if (!node.isDirectory()) continue;
            try {
                File brightness = new File(node, "brightness"), maxFile = new File(node, "max_brightness");
                if (!brightness.isFile() || !maxFile.isFile() || Files.isSymbolicLink(brightness.toPath())
                        || Files.isSymbolicLink(maxFile.toPath())) throw new IOException("node_files_missing");
                File canonical = brightness.toPath().toRealPath().toFile();
                // The trailing separator keeps a sibling such as sys/devices2 from passing the
                // prefix check.
                if (!canonical.getPath().startsWith(new File(sys, "devices").getCanonicalPath() + File.separator))
                    throw new IOException("node_outside_devices");
                int max = number(maxFile), actual = number(brightness);
                // For example, max 255 with a reading of 300 fails, and a max of 10 fails whatever
                // it reads.
                if (max <= 10 || actual > max) throw new IOException("node_range");
                return new JSONObject().put("supported", true).put("class", port < 8 ? "backlight" : "leds")
                        .put("path", brightness.getAbsolutePath()).put("canonical_path", canonical.getAbsolutePath())
                        .put("maximum", max).put("actual", actual).put("name", node.getName())
                        .put("discovery", port < 8 ? "backlight_node" : "display_led_node")
                        .put("reason", "primary_panel_node").put("detail", "");
            } catch (IOException error) {
                reason = "panel_node_invalid";
                detail = error.getMessage();
            }
        }
        // discovery names backlight_node even when the last failure came from the LED node; reason
        // stays panel_node_missing only when no candidate directory existed.
        return new JSONObject().put("supported", false).put("discovery", "backlight_node")
                .put("reason", reason).put("detail", detail);
    }
}
