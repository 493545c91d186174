package top.pribenix.lumacurve.refactor;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Resolves /sys/class/backlight nodes from active Android display addresses. */
final class ActivePanelNode {
    static final String PROFILE = "fold_default_display";
    interface DisplaySource { JSONObject read() throws Exception; }

    static JSONObject address(Object info) throws Exception {
        if (info == null) throw new IOException("default_display_pending");
        int displayType = info.getClass().getField("type").getInt(info);
        if (displayType != 1) throw new IOException("default_display_not_internal");
        String uniqueId = (String) info.getClass().getField("uniqueId").get(info);
        Object address = info.getClass().getField("address").get(info);
        if (address == null) throw new IOException("default_display_address_pending");
        Class<?> type = address.getClass(); String className = type.getName();
        boolean stable = className.equals("android.view.DisplayAddress$StablePhysical");
        if (!stable && !className.equals("android.view.DisplayAddress$Physical"))
            throw new IOException("default_display_not_physical: " + className);
        Method idMethod = type.getMethod("getPhysicalDisplayId"), portMethod = type.getMethod("getPort");
        if (idMethod.getReturnType() != long.class || portMethod.getReturnType() != int.class
            || Modifier.isStatic(idMethod.getModifiers()) || Modifier.isStatic(portMethod.getModifiers()))
            throw new IOException("physical_display_address_abi");
        long physical = (long) idMethod.invoke(address);
        int port = (int) portMethod.invoke(address);
        if (physical <= 0 || port < 0 || port > 255 || !uniqueId.equals("local:" + physical)
            || (!stable && (physical & 0xffL) != port)) throw new IOException("physical_display_identity_mismatch");
        return new JSONObject().put("unique_id", uniqueId).put("physical_id", physical).put("port", port)
            .put("display_state", info.getClass().getField("state").getInt(info))
            .put("address_profile", stable ? "stable_physical" : "physical")
            .put("address_class", className);
    }

    static JSONObject display() throws Exception {
        Class<?> global = Class.forName("android.hardware.display.DisplayManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Object info = global.getMethod("getDisplayInfo", int.class).invoke(instance, 0);
        return address(info).put("port_source", "native_display_address");
    }

    static File layout() {
        for (String root : new String[]{"/odm", "/vendor", "/product"}) {
            File f = new File(root + "/etc/displayconfig/display_layout_configuration.xml");
            if (f.isFile()) return f;
        } return null;
    }

    static Set<Long> defaults(File file) throws Exception {
        if (file.length() > 128 * 1024) throw new IOException("fold_layout_too_large");
        byte[] bytes = Files.readAllBytes(file.toPath()); if (bytes.length > 128 * 1024) throw new IOException("fold_layout_too_large");
        String xml = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        if (Pattern.compile("<!\\s*(DOCTYPE|ENTITY)", Pattern.CASE_INSENSITIVE).matcher(xml).find()
            || xml.indexOf('\u0000') >= 0) throw new IOException("fold_layout_dtd_rejected");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        Set<Long> result = new LinkedHashSet<>(); NodeList layouts = doc.getElementsByTagName("layout");
        if (layouts.getLength() > 64) throw new IOException("fold_layout_count");
        for (int i = 0; i < layouts.getLength(); i++) {
            Element layout = (Element) layouts.item(i); NodeList displays = layout.getElementsByTagName("display");
            int count = 0;
            for (int j = 0; j < displays.getLength(); j++) {
                Element display = (Element) displays.item(j);
                if (!"true".equals(display.getAttribute("defaultDisplay"))) continue;
                if (++count != 1 || !"true".equals(display.getAttribute("enabled"))) throw new IOException("invalid_fold_default");
                NodeList addr = display.getElementsByTagName("address"); if (addr.getLength() != 1) throw new IOException("invalid_fold_address");
                String text = addr.item(0).getTextContent().trim(); if (!text.matches("[0-9]{1,19}")) throw new IOException("invalid_fold_address");
                long physical = Long.parseLong(text); if (physical <= 0) throw new IOException("invalid_fold_address"); result.add(physical);
            }
        } return result;
    }

    static JSONObject discover() throws Exception { return discover(new File("/sys"), layout(), ActivePanelNode::display); }
    static String small(File file) throws Exception {
        if (file.length() > 4096) throw new IOException("attribute_too_large");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
    }

    static JSONObject discover(File sys, File layout, DisplaySource source) throws Exception {
        JSONObject fallback = PanelNodeDiscovery.discover(sys); if (layout == null) return fallback;
        Set<Long> folds; try { folds = defaults(layout); } catch (Exception ex) {
            return new JSONObject().put("supported", false).put("discovery", PROFILE)
                .put("reason", "fold_layout_invalid").put("detail", ex.toString());
        } if (folds.size() < 2) return fallback; JSONObject result = new JSONObject()
            .put("supported", false).put("discovery", PROFILE).put("reason", "fold_binding_pending");
        try {
            JSONObject display = source.read();
            long physical = display.getLong("physical_id"); int port = display.getInt("port");
            if (!folds.contains(physical) || port < 0 || port > 255
                || !display.getString("unique_id").equals("local:" + physical)) throw new IOException("fold_display_not_in_layout");
            boolean foldInternal = port > 7; if (foldInternal && display.optInt("display_state", -1) != 2)
                throw new IOException("fold_default_not_on");
            File backlight = new File(sys, "class/backlight"); File[] nodes = backlight.listFiles();
            if (nodes == null || nodes.length > 64) throw new IOException("fold_backlight_scan_pending");
            Set<Integer> ports = new TreeSet<>();
            for (File node : nodes) if (node.getName().matches("panel[0-7]-backlight")) ports.add(node.getName().charAt(5) - '0');
            if (ports.size() != folds.size() || !foldInternal && !ports.contains(port)) throw new IOException("fold_port_pair_ambiguous");
            JSONArray candidates = new JSONArray(); JSONObject selected = null; File devicesRoot = null;
            for (int candidatePort : ports) {
                File node = new File(sys, "class/backlight/panel" + candidatePort + "-backlight");
                File brightness = new File(node, "brightness"), maxFile = new File(node, "max_brightness");
                if (!brightness.isFile() || !maxFile.isFile() || Files.isSymbolicLink(brightness.toPath())
                    || Files.isSymbolicLink(maxFile.toPath())) throw new IOException("fold_node_pair_missing");
                File canonical = brightness.toPath().toRealPath().toFile(), maxCanonical = maxFile.toPath().toRealPath().toFile();
                if (!canonical.getPath().startsWith(new File(sys, "devices").getCanonicalPath() + File.separator)
                    || !maxCanonical.getParentFile().equals(canonical.getParentFile())) throw new IOException("fold_node_identity");
                File current = canonical.getParentFile().getParentFile(); if (devicesRoot != null && !devicesRoot.equals(current))
                    throw new IOException("fold_nodes_not_paired"); devicesRoot = current;
                int max = PanelNodeDiscovery.number(maxFile), actual = PanelNodeDiscovery.number(brightness);
                if (max <= 10 || actual > max) throw new IOException("fold_node_range");
                JSONObject candidate = new JSONObject().put("port", candidatePort).put("path", brightness.getAbsolutePath())
                    .put("canonical_path", canonical.getAbsolutePath()).put("maximum", max).put("actual", actual);
                candidates.put(candidate); if (candidatePort == port) selected = candidate;
            }
            File drm = new File(sys, "class/drm"); File[] connectors = drm.listFiles();
            if (connectors == null || connectors.length > 64) throw new IOException("fold_drm_pending");
            int connected = 0, foldPortScreen = -1; for (File connector : connectors) {
                String name = connector.getName();
                if (name.matches("card[0-9]+-DSI-[0-9]+") && small(new File(connector, "status")).equals("connected")
                    && small(new File(connector, "enabled")).equals("enabled")
                    && small(new File(connector, "dpms")).equals("On")) { connected++;
                    foldPortScreen = Integer.parseInt(name.substring(name.lastIndexOf('-') + 1)) - 1; }
            }
            if (connected != 1 || !ports.contains(foldPortScreen) || (!foldInternal && foldPortScreen != port))
                throw new IOException("fold_screen_not_exclusive_or_on");
            if (foldInternal) for (int index = 0; index < candidates.length(); index++)
                if (candidates.getJSONObject(index).getInt("port") == foldPortScreen) selected = candidates.getJSONObject(index);
            if (selected == null || selected.getInt("actual") <= 0) throw new IOException("fold_selected_node_missing_or_off");
            for (String key : new String[]{"path", "canonical_path", "maximum", "actual"}) result.put(key, selected.get(key));
            JSONObject after = source.read(); if (!after.getString("unique_id").equals(display.getString("unique_id"))
                || after.getLong("physical_id") != physical || after.getInt("port") != port
                || foldInternal && after.optInt("display_state", -1) != 2) throw new IOException("fold_display_changed_during_scan");
            return result.put("supported", true).put("class", "backlight").put("name", "panel" + foldPortScreen + "-backlight")
                .put("minimum", 10).put("fold_physical_ids", new JSONArray(folds))
                .put("address_profile", display.optString("address_profile"))
                .put("port_source", display.optString("port_source"))
                .put("node_binding", foldInternal ? "exclusive_internal_dsi" : "native_port_pair")
                .put("physical_port", port).put("fold_port", foldPortScreen)
                .put("physical_display_id", display.getString("unique_id"))
                .put("layout_source", layout.getAbsolutePath())
                .put("candidates", candidates).put("reason", "active_fold_default");
        } catch (Exception ex) { return result.put("detail", ex.toString()); }
    }
}
