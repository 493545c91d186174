/*
 * Builds the scene settings page: grouped cards with one editor per listed scene, where the user
 * chooses whether the scene follows the system, is blocked, or runs under extra time, light and
 * cover conditions. Each Editor fills its controls from a SceneOptions.Entry through write. Every
 * control change runs changed, which parses the controls with read and, when the result is valid
 * and different, stores it straight into activity.sceneOptions.entries and marks the activity
 * dirty. commit re-reads all touched editors and fails as a whole on the first invalid one,
 * revealError opens that editor, and refresh redraws the state text from the runtime catalog. All
 * editors share the activity's entries array, indexed by scene id.
 */
package top.pribenix.lumacurve.refactor;

import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class SceneSettings {
    final MainActivity activity;
    /**
     * Indexed by scene id, so any id that no section lists leaves its slot null; every loop over
     * this array checks for null.
     */
    final Editor[] editors = new Editor[SceneOptions.IDS.length];
    SceneSettings(MainActivity activity, LinearLayout root) {
        this.activity = activity;
        LinearLayout card = activity.card(root);
        card.addView(activity.text("场景判定与控制", 18, activity.INK));
        card.addView(activity.text("场景是系统针对驾驶、遮挡、步行等情况临时采用的亮度策略。", 13, activity.MUTED));
        card.addView(activity.text("展开对应场景，依次查看进入条件、生效效果和退出条件。修改后统一保存并应用。", 12, activity.MUTED));
        card.addView(activity.action("查看当前场景", activity::scenesDialog));
        // The int arrays are scene ids that index SceneOptions.IDS, NAMES and editors; their order
        // here is the on-screen order.
        section(root, "夜间亮度目标", new int[]{0, 6});
        section(root, "遮挡与降亮保护", new int[]{2, 3, 4, 5});
        section(root, "运动与游戏", new int[]{1, 8});
        LinearLayout info = activity.card(root);
        info.addView(activity.text("其他输出策略", 17, activity.INK));
        info.addView(activity.text("手动阳光屏位于户外高亮。HDR、背屏和驱动保护由系统管理。", 12, activity.MUTED));
    }
    void section(LinearLayout root, String title, int[] ids) {
        TextView label = activity.text(title, 14, activity.MUTED);
        label.setPadding(activity.dp(12), activity.dp(10), 0, activity.dp(6));
        root.addView(label);
        for (int id : ids) addScene(root, id);
    }
    /**
     * Registers the editor under its id before returning its effect-parameter column, so callers
     * can append scene-specific controls; effects(id) later returns the same column.
     */
    LinearLayout addScene(LinearLayout root, int id) {
        Editor editor = new Editor(root, id);
        editors[id] = editor;
        return editor.effectParameters;
    }
    LinearLayout effects(int id) { return editors[id].effectParameters; }
    /**
     * Keys take the form "scene_" plus an IDS entry, the same key given to settingsDetails, and
     * substring(6) strips that prefix. A key without the prefix, an unknown id or an id without an
     * editor gives null.
     */
    View find(String key) {
        int id = key.startsWith("scene_") ? SceneOptions.index(key.substring(6)) : -1;
        return id >= 0 && editors[id] != null ? editors[id].anchor : null;
    }
    /**
     * Reads one catalog snapshot at a single elapsedRealtime timestamp and passes each editor the
     * row at its own id, so the rows must be ordered by scene id.
     */
    void refresh() {
        List<SceneCatalog.Row> rows = SceneCatalog.read(activity.runtime, SystemClock.elapsedRealtime());
        for (Editor editor : editors) if (editor != null) editor.refresh(rows.get(editor.id));
    }
    void commit() throws Exception {
        // Validate every touched editor first so nothing is stored when one of them fails.
        SceneOptions.Entry[] entries = activity.sceneOptions.entries.clone();
        // An invalid editor shows its message under its card and aborts with the scene name
        // prefixed, and entries already parsed into the copy are discarded.
        for (Editor editor : editors) {
            if (editor != null && editor.touched) {
                try { entries[editor.id] = editor.read(); }
                catch (Exception failure) { editor.error.setText(activity.tr(message(failure))); throw new IllegalArgumentException(SceneOptions.NAMES[editor.id] + "：" + message(failure)); }
            }
        }
        // Reached only when every touched editor parsed. bound is set to the very object stored in
        // entries, so refresh's reference check sees them as equal and does not rewrite the
        // controls.
        for (Editor editor : editors) {
            if (editor != null && editor.touched) { activity.sceneOptions.entries[editor.id] = entries[editor.id]; editor.bound = entries[editor.id]; }
        }
    }
    /**
     * Re-reads touched editors in array order, opens the advice action for the first one whose
     * controls fail to parse, and then stops; the action carries the same "scene_" key that find
     * accepts.
     */
    void revealError() {
        for (Editor editor : editors) {
            if (editor != null && editor.touched) {
                try { editor.read(); }
                catch (Exception failure) { activity.openAdvice(new StatusAdvice.Action(SceneOptions.NAMES[editor.id], editor.id == 7 ? 2 : 5, "scene_" + SceneOptions.IDS[editor.id])); return; }
            }
        }
    }

    final class Editor {
        final int id; final View anchor; final TextView state, values, error, effectNotice;
        final RadioGroup mode; final RadioButton[] modes = new RadioButton[3];
        final LinearLayout conditions, times, levels, exitCustom, effectParameters;
        final Switch clock, lux; final EditText start, end, min, max, enter, exit; final Spinner source, cover;
        /**
         * bound is the entry the controls were last loaded from or accepted as. loading starts
         * true, so listener events during construction and inside write are ignored. touched
         * records a user edit that write has not since reset.
         */
        SceneOptions.Entry bound; boolean loading = true, touched;
        Editor(LinearLayout root, int id) {
            this.id = id; bound = activity.sceneOptions.entries[id]; anchor = activity.card(root);
            ((LinearLayout) anchor).addView(activity.text(SceneOptions.NAMES[id], 17, activity.INK));
            ((LinearLayout) anchor).addView(activity.text(SceneCatalog.BRIEF[id], 12, activity.MUTED));
            state = activity.text("", 12, activity.MUTED); ((LinearLayout) anchor).addView(state);
            LinearLayout body = activity.settingsDetails((LinearLayout) anchor, "scene_" + SceneOptions.IDS[id]);
            heading(body, "参与方式"); mode = new RadioGroup(activity); mode.setOrientation(LinearLayout.VERTICAL); body.addView(mode);
            String[] labels = {"跟随系统 · 保留原有判断", "不参与亮度控制", "自定义 · 系统条件＋附加条件"};
            // Radio indices 0, 1 and 2 match the mode strings system, block and condition used by
            // write, read and refresh; generated ids let mode.check select a button.
            for (int i = 0; i < 3; i++) { modes[i] = new RadioButton(activity); modes[i].setId(View.generateViewId()); modes[i].setText(activity.tr(labels[i])); modes[i].setTextSize(13); modes[i].setMinHeight(activity.dp(48)); mode.addView(modes[i], new RadioGroup.LayoutParams(-1, -2)); }
            heading(body, "进入条件"); body.addView(activity.text(SceneDescriptions.ENTER[id], 13, activity.MUTED));
            conditions = activity.column(); body.addView(conditions);
            conditions.addView(activity.text("系统条件成立后，还需同时满足下面选中的条件。至少选择一项。", 12, activity.MUTED));
            clock = flag(conditions, "限定时间段", false); times = activity.column(); conditions.addView(times);
            start = number(times, "开始时间（HHmm，如 2200）", "2200", false); end = number(times, "结束时间（支持跨午夜）", "0700", false);
            lux = flag(conditions, "限定环境照度", false); levels = activity.column(); conditions.addView(levels);
            source = choices(levels, "照度来源", new String[]{"融合照度", "主光感", "辅助光感"}, 0); min = number(levels, "最低照度（lux）", "0", true); max = number(levels, "最高照度（lux）", "50", true);
            cover = choices(conditions, "遮挡条件", coverLabels(), 0);
            enter = number(conditions, "进入确认（秒，0–60）", "2", true);
            conditions.addView(activity.text("条件持续满足后才允许参与；这段等待不会强制进入系统场景。", 12, activity.MUTED));
            heading(body, "生效效果"); effectNotice = activity.text("", 12, activity.MUTED); body.addView(effectNotice); body.addView(activity.text(SceneCatalog.EFFECTS[id], 13, activity.MUTED));
            values = activity.text("", 12, activity.MUTED); body.addView(values); effectParameters = activity.column(); body.addView(effectParameters);
            if (id != 2 && id != 7) effectParameters.addView(activity.text("效果参数沿用系统；参与方式和附加条件可在本页调整。", 12, activity.MUTED));
            heading(body, "退出条件"); body.addView(activity.text(SceneDescriptions.EXIT[id], 13, activity.MUTED));
            exitCustom = activity.column(); body.addView(exitCustom); exit = number(exitCustom, "附加条件退出确认（秒，0–60）", "2", true);
            exitCustom.addView(activity.text("任一附加条件持续不满足后停止参与。系统自身结束场景时立即退出，不受此等待延长。", 12, activity.MUTED));
            exitCustom.addView(activity.text("条件数据未取得时跟随系统；不会把缺失读数当作遮挡。", 12, activity.MUTED));
            error = activity.text("", 12, 0xffad5426); body.addView(error);
            // Fills the controls before any listener is attached, and write itself clears loading
            // at the end so later edits are handled.
            write(bound);
            mode.setOnCheckedChangeListener((group, checkedId) -> changed());
            clock.setOnCheckedChangeListener((button, checked) -> changed());
            lux.setOnCheckedChangeListener((button, checked) -> changed());
            for (EditText input : new EditText[]{start, end, min, max, enter, exit}) watch(input, this::changed);
            android.widget.AdapterView.OnItemSelectedListener choice = new android.widget.AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long rowId) { changed(); }
                @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
            };
            source.setOnItemSelectedListener(choice); cover.setOnItemSelectedListener(choice);
        }
        /**
         * With no button checked it falls back to index 0, the follow-system mode.
         */
        int selected() { for (int i = 0; i < modes.length; i++) if (modes[i].isChecked()) return i; return 0; }
        /**
         * Condition and exit sections show only in custom mode, the not-participating notice only
         * in block mode, and the time and lux rows only while their switches are on; hiding does
         * not clear their values.
         */
        void visibility() { boolean custom = selected() == 2; conditions.setVisibility(custom ? View.VISIBLE : View.GONE); exitCustom.setVisibility(custom ? View.VISIBLE : View.GONE); effectNotice.setText(selected() == 1 ? activity.tr("当前已选择不参与，此效果不会执行。") : ""); effectNotice.setVisibility(selected() == 1 ? View.VISIBLE : View.GONE); times.setVisibility(clock.isChecked() ? View.VISIBLE : View.GONE); levels.setVisibility(lux.isChecked() ? View.VISIBLE : View.GONE); }
        /**
         * A validation error is shown but still marks the editor touched and the page dirty, so
         * commit re-reads it and refuses to save. A valid value whose JSON text equals bound
         * returns early without marking anything, so events that reproduce the loaded state leave
         * the page clean. Any other valid value goes into the shared entries at once.
         */
        void changed() { if (loading) return; visibility(); try { SceneOptions.Entry value = read(); error.setText(""); if (value.json().toString().equals(bound.json().toString())) return; bound = value; activity.sceneOptions.entries[id] = value; } catch (Exception failure) { error.setText(activity.tr(message(failure))); } touched = true; activity.dirty = true; activity.drawDraftState(); }
        void write(SceneOptions.Entry value) {
            // The mode string's position picks the radio button, e.g. "condition" checks modes[2];
            // source and cover are selected by their positions in SceneOptions.SOURCES and COVERS.
            loading = true; bound = value; SceneOptions.Condition condition = value.condition; mode.check(modes[Arrays.asList(new String[]{"system", "block", "condition"}).indexOf(value.mode)].getId());
            clock.setChecked(condition.time); lux.setChecked(condition.lux); source.setSelection(Arrays.asList(SceneOptions.SOURCES).indexOf(condition.source)); cover.setSelection(Arrays.asList(SceneOptions.COVERS).indexOf(condition.cover));
            // Minutes are shown as HHmm, e.g. 1320 becomes "22:00" and then "2200". Millisecond
            // delays are shown in seconds, e.g. 2000 becomes "2.0".
            start.setText(time(condition.start).replace(":", "")); end.setText(time(condition.end).replace(":", "")); min.setText(Double.toString(condition.min)); max.setText(Double.toString(condition.max)); enter.setText(Double.toString(condition.confirmEnter / 1000.0)); exit.setText(Double.toString(condition.confirmExit / 1000.0)); error.setText(""); touched = false; visibility(); loading = false;
        }
        /**
         * Accepts only three or four digits and splits them by hundreds: "700" gives 420 minutes
         * and "2200" gives 1320, while "2400" and "1275" fail the hour or minute check.
         */
        int minute(EditText input) { String text = input.getText().toString().trim(); if (!text.matches("[0-9]{3,4}")) throw new IllegalArgumentException("时间请输入 HHmm"); int value = Integer.parseInt(text), hour = value / 100, minute = value % 100; if (hour > 23 || minute > 59) throw new IllegalArgumentException("时间请输入 HHmm"); return hour * 60 + minute; }
        /**
         * Parses exactly and returns milliseconds: "2.5" gives 2500 and "60" gives 60000, the
         * upper bound. "1.2345" leaves a fraction after shifting three places and is rejected, as
         * are blanks, negatives and values over 60.
         */
        double seconds(EditText input) { try { int millis = new BigDecimal(input.getText().toString().trim()).movePointRight(3).intValueExact(); if (millis < 0 || millis > 60000) throw new ArithmeticException(); return millis; } catch (NumberFormatException | ArithmeticException notNumber) { throw new IllegalArgumentException("确认时间请输入 0–60 秒（最多三位小数）"); } }
        /**
         * Starts from the bound condition's JSON, so fields this page does not edit carry over.
         * Condition fields are overwritten only in custom mode; start/end only while the time
         * switch is on and min/max only while lux is on, so turning a switch off keeps the last
         * accepted range. Spinner positions index SOURCES and COVERS directly.
         */
        SceneOptions.Entry read() throws JSONException { String mode = new String[]{"system", "block", "condition"}[selected()]; JSONObject value = bound.condition.json(); if (mode.equals("condition")) { value.put("time", clock.isChecked()).put("lux", lux.isChecked()).put("source", SceneOptions.SOURCES[source.getSelectedItemPosition()]).put("cover", SceneOptions.COVERS[cover.getSelectedItemPosition()]).put("confirm_enter", seconds(enter)).put("confirm_exit", seconds(exit)); if (clock.isChecked()) value.put("start", minute(start)).put("end", minute(end)); if (lux.isChecked()) try { value.put("min", Double.parseDouble(min.getText().toString())).put("max", Double.parseDouble(max.getText().toString())); } catch (NumberFormatException notNumber) { throw new IllegalArgumentException("照度请输入有效数值"); } } return new SceneOptions.Entry(new JSONObject().put("mode", mode).put("condition", value)); }
        /**
         * A reference mismatch means the shared entry was replaced elsewhere, so the controls are
         * rewritten from it. Blocked and custom modes are disabled unless the runtime reports the
         * scene as supported, while follow-system always stays selectable. An unsupported scene is
         * explained as not enabled when the runtime state is "inactive", and otherwise as
         * interface not ready.
         */
        void refresh(SceneCatalog.Row row) { if (bound != activity.sceneOptions.entries[id]) write(activity.sceneOptions.entries[id]); boolean ready = activity.runtime != null && activity.runtime.optBoolean("scene_" + SceneOptions.IDS[id] + "_supported"); for (int i = 1; i < 3; i++) modes[i].setEnabled(ready); state.setText(activity.tr("设置：") + activity.tr(modeText(new String[]{"system", "block", "condition"}[selected()])) + (touched ? " · " + activity.tr("待应用") : "") + "\n" + activity.tr("当前：") + activity.tr(SceneCatalog.briefState(row, activity.runtime, SystemClock.elapsedRealtime())) + (ready ? "" : " · " + activity.tr(activity.runtime != null && "inactive".equals(activity.runtime.optString("scene_" + SceneOptions.IDS[id] + "_supported_state")) ? "系统未启用，设置已保留" : "接口未就绪，设置已保留"))); values.setText(activity.tr("系统当前参数：") + activity.tr(row.values.isEmpty() ? "未取得" : row.values)); }
    }

    /**
     * Supplies a generic prompt for exceptions that carry no message.
     */
    static String message(Exception failure) { return failure.getMessage() == null ? "请输入有效的场景条件" : failure.getMessage(); }
    /**
     * Fires on every text change, including setText calls inside write, which changed then ignores
     * through the loading flag.
     */
    void watch(EditText input, Runnable action) { input.addTextChangedListener(new android.text.TextWatcher() { public void beforeTextChanged(CharSequence s,int start,int count,int after) {} public void onTextChanged(CharSequence s,int start,int before,int count) { action.run(); } public void afterTextChanged(android.text.Editable s) {} }); }
    /**
     * Labels are translated in place, so spinner positions stay aligned with the given values
     * array.
     */
    Spinner choices(LinearLayout parent, String title, String[] values, int initial){parent.addView(activity.text(title,13,activity.INK));Spinner spinner=new Spinner(activity);String[] labels=new String[values.length];for(int i=0;i<values.length;i++)labels[i]=activity.tr(values[i]);spinner.setAdapter(new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_dropdown_item,labels));spinner.setSelection(initial);parent.addView(spinner,new LinearLayout.LayoutParams(-1,activity.dp(52)));return spinner;}
    /**
     * Time fields pass decimal false, so their keyboard offers integers only; the input type
     * shapes only the keyboard, and read still validates the text.
     */
    EditText number(LinearLayout parent,String title,String value,boolean decimal){parent.addView(activity.text(title,13,activity.INK));EditText input=activity.input(title);input.setInputType((decimal?InputType.TYPE_NUMBER_FLAG_DECIMAL:0)|InputType.TYPE_CLASS_NUMBER);input.setText(value);input.setMinHeight(activity.dp(48));parent.addView(input,new LinearLayout.LayoutParams(-1,-2));return input;}
    Switch flag(LinearLayout parent,String title,boolean checked){Switch value=new Switch(activity);value.setText(activity.tr(title));value.setTextSize(14);value.setChecked(checked);value.setMinHeight(activity.dp(52));parent.addView(value,new LinearLayout.LayoutParams(-1,-2));return value;}
    /**
     * The order of coverLabels must match SceneOptions.COVERS, because read maps the cover spinner
     * position straight into that array.
     */
    void heading(LinearLayout parent,String text){TextView heading=activity.text(text,15,activity.INK);heading.setPadding(0,activity.dp(16),0,activity.dp(6));parent.addView(heading);} static String[] coverLabels(){return new String[]{"不限遮挡","普通距离：遮挡","普通距离：无遮挡","流式距离：遮挡","流式距离：无遮挡","触摸保护中","触摸保护已解除"};}
    /**
     * Any string other than block or condition is shown as follow system.
     */
    static String modeText(String mode){return mode.equals("block")?"不参与亮度控制":mode.equals("condition")?"自定义条件":"跟随系统";}
    /**
     * Formats minutes since midnight as zero-padded HH:mm, e.g. 425 gives "07:05"; Locale.ROOT
     * keeps the digits ASCII.
     */
    static String time(int minute){return String.format(Locale.ROOT,"%02d:%02d",minute/60,minute%60);}
}
