/*
 * Runs a self-check of every tunable feature against the hooked runtime. Each feature gets one
 * check entry in a FeatureSelfCheck, and the results become a capabilities object and a report
 * stamped with elapsed time. Several checks share the lazily built HbmAccess, which each run()
 * clears first. Features that depend on the assist light sensor are marked inactive with an
 * explanation when that sensor is not wired in. pending() later inspects the stored report.
 */
package top.pribenix.lumacurve.refactor;

import android.hardware.Sensor;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RuntimeFeatureChecks {
    final HookRuntime runtime;
    /**
     * caps is assigned before report is built, so a JSONException while building the report leaves
     * the new caps paired with the previous report.
     */
    JSONObject caps=new JSONObject();
    JSONObject report=new JSONObject();
    /**
     * Counts only runs whose report was built successfully.
     */
    long runs;
    HbmAccess checkedHbm;

    RuntimeFeatureChecks(HookRuntime runtime){this.runtime=runtime;}
    /**
     * Built on first use and reused until the next run() clears it. A failure while constructing
     * it propagates into whichever check called it.
     */
    HbmAccess hbm()throws Exception{if(checkedHbm==null)checkedHbm=new HbmAccess(HookEntry.get(runtime.owner,"mHbmController"));return checkedHbm;}
    boolean outdoor()throws Exception{return OutdoorTuning.owners.contains(runtime.owner.getClass())&&hbm()!=null;}
    /**
     * Needs outdoor() plus membership of the HBM controller class in ranges and of the owner class
     * in peaks.
     */
    boolean range()throws Exception{return outdoor()&&OutdoorTuning.ranges.contains(hbm().controller.getClass())&&OutdoorTuning.peaks.contains(runtime.owner.getClass());}
    /**
     * Main sensor passes when the selection has a non-empty profile. Assist follows owner, then
     * controller impl, then dual-sensor policy, then assist sensor, and needs a Sensor that
     * AuxiliarySensorIdentity accepts.
     */
    boolean sensor(boolean assist)throws Exception{if(!assist)return !BrightnessSensorAccess.selection(runtime.owner).profile.isEmpty();Object impl=HookEntry.get(runtime.owner,"mAutomaticBrightnessControllerImpl"),policy=HookEntry.get(impl,"mDualSensorPolicy");Object sensor=HookEntry.get(policy,"mAssistLightSensor");return sensor instanceof Sensor&&AuxiliarySensorIdentity.accepted((Sensor)sensor);}
    /**
     * Passes whenever read() returns; any exception it throws reaches the check.
     */
    boolean darkSensors()throws Exception{BrightnessSensorAccess.read(runtime.owner);return true;}
    /**
     * A null policy or sensor counts as absent. A reflection failure returns false, so the normal
     * assist check runs and reports that failure instead of marking the feature inactive.
     */
    boolean assistAbsent(){try{Object impl=HookEntry.get(runtime.owner,"mAutomaticBrightnessControllerImpl"),policy=HookEntry.get(impl,"mDualSensorPolicy");return policy==null?true:HookEntry.get(policy,"mAssistLightSensor")==null;}catch(Throwable e){return false;}}
    /**
     * Returns false when no report has a features array yet.
     */
    boolean pending(){JSONArray features=report.optJSONArray("features");if(features!=null)for(int i=0;i<features.length();i++){if("pending".equals(features.optJSONObject(i).optString("state")))return true;}return false;}

    void run(String source){
        // Cleared so this run reads the HBM controller afresh.
        checkedHbm=null;
        FeatureSelfCheck checks=new FeatureSelfCheck();
        // Passes when a CurvePlan can be built from the backend's factory points with unit
        // multipliers.
        checks.check("curve","基础曲线",null,false,()->{new CurvePlan(runtime.backend.factoryLux,runtime.backend.factoryNit,runtime.backend.min,runtime.backend.max,new float[]{1f,1f,1f,1f});return true;});
        checks.check("dim_aod","熄屏前降亮协调",null,DimAodCompatibility.matched(runtime.owner.getClass()),()->DimAodCompatibility.supported(runtime.owner));
        checks.check("main_sensor","主光感",null,true,()->sensor(false));
        // Computed once and reused for the assist sensor, the assist gate and advanced group 1, so
        // all three agree within a run.
        boolean assistAbsent=assistAbsent();
        if(assistAbsent)checks.inactive("assist_sensor","辅助光感",null,"当前系统未接入辅助光感，沿用主光感输入；不能据此认定硬件不存在。其他功能独立检查，用户设置保留。");
        else checks.check("assist_sensor","辅助光感",null,true,()->sensor(true));
        checks.check("manual_memory","手动记忆",null,false,()->runtime.backend.manualPointCapacity()>0);
        checks.check("saved_curve","记忆转基础曲线","saved_curve_supported",false,()->runtime.backend.savedCurveSupported());
        checks.check("persistent_memory","记忆持久化","persistent_memory_supported",false,()->runtime.backend.persistentMemorySupported());
        checks.check("memory_mode","跨开关保持记忆","memory_mode_supported",false,()->runtime.memoryLifecycle.modeSupported);
        checks.check("memory_forever","永久保持记忆","memory_forever_supported",false,()->runtime.memoryLifecycle.foreverSupported);
        checks.check("memory_reset","记忆重置条件","memory_reset_supported",false,()->runtime.memoryLifecycle.resetSupported);
        checks.check("memory_timeout","记忆超时","memory_timeout_supported",false,()->runtime.memoryLifecycle.timeoutSupported);
        // Short-circuiting means darkSensors() is only called after the receiver and brightness
        // control checks pass.
        checks.check("dark_lock","暗光锁定","dark_lock_supported",true,()->runtime.receiverRegistered&&runtime.brightnessControl.available()&&darkSensors());
        checks.check("dark_lock_schedule","日落后暗光锁定","dark_lock_schedule_supported",true,()->DarkLockSchedule.supported(runtime.owner.getClass().getClassLoader()));
        checks.check("manual_panel","主屏手动亮度","manual_panel_supported",true,()->runtime.receiverRegistered&&RawPanelOutputHooks.supports(runtime.owner.getClass()));
        checks.check("control_center_slider","控制中心节点映射","control_center_slider_supported",runtime.controlCenter.waiting(),()->runtime.receiverRegistered&&runtime.controlCenter.supported());
        checks.check("control_center_raw","控制中心完整节点控制","control_center_raw_supported",runtime.controlCenter.waiting()&&runtime.controlCenter.nodes.registered,()->runtime.receiverRegistered&&runtime.controlCenter.nodes.supported());
        checks.check("control_center_partition","控制中心分区节点控制","control_center_partition_supported",runtime.controlCenter.waiting()&&runtime.controlCenter.nodes.registered,()->runtime.receiverRegistered&&runtime.controlCenter.nodes.supported()&&runtime.controlCenter.partition!=null);
        // Explanations are attached after the matching checks, and only when the control center
        // recorded a non-empty error.
        if(!runtime.controlCenter.partitionError.isEmpty())checks.explain("control_center_partition",runtime.controlCenter.partitionError);
        if(!runtime.controlCenter.nodes.error.isEmpty())checks.explain("control_center_raw",runtime.controlCenter.nodes.error);
        if(!runtime.controlCenter.error.isEmpty())checks.explain("control_center_slider",runtime.controlCenter.error);
        checks.check("app_brightness_isolation","应用亮度隔离","app_brightness_isolation_supported",true,()->AppBrightnessIsolation.supported(runtime));
        checks.check("apps","暂停自动亮度名单","app_auto_supported",true,()->runtime.receiverRegistered&&ForegroundApps.supported());
        checks.check("thermal","温控调整","thermal_supported",true,()->runtime.receiverRegistered&&runtime.thermalRegistered&&HookEntry.thermalSupported.contains(runtime.owner.getClass()));
        checks.check("response","变化确认","response_supported",false,()->ResponseTuning.supported(runtime.owner));
        checks.check("small_response","微小变亮确认","small_response_supported",false,()->ResponseTuning.smallSupported(runtime.owner));
        checks.check("low_light","暗光稳定","low_light_supported",false,()->LowLightTuning.supported(runtime));
        checks.check("low_threshold","暗光阈值","low_light_threshold_supported",false,()->AdvancedTuning.supported(0,runtime));
        if(assistAbsent)checks.inactive("assist_gate","辅助光感闸门","low_light_assist_gate_supported","当前未接入辅助光感，无法进行双侧对照；主光感暗光稳定继续独立运行，保存的设置保留。");
        else checks.check("assist_gate","辅助光感闸门","low_light_assist_gate_supported",false,()->LowLightAssistEvidence.supported(runtime));
        // groupNames[i] is read for each GROUPS entry, so both arrays must keep the same length
        // and order.
        String[] groupNames={"光感变化阈值","辅助光感确认","亮度过渡","阳光模式条件","触摸遮挡"};
        // Group 1 is the assist-sensor confirmation and is inactive without an assist sensor.
        for(int i=0;i<AdvancedOptions.GROUPS.length;i++)if(i==1&&assistAbsent)checks.inactive(AdvancedOptions.GROUPS[i],groupNames[i],AdvancedOptions.GROUPS[i]+"_supported","当前未接入辅助光感，辅助确认不参与；主光感的确认时间可独立设置，保存的设置保留。");else {final int index=i;checks.check(AdvancedOptions.GROUPS[i],groupNames[i],AdvancedOptions.GROUPS[i]+"_supported",false,()->AdvancedTuning.supported(index,runtime));}
        // A non-empty inactiveReason marks the scene inactive; otherwise the index is copied into
        // a final local so the lambda can capture it.
        for(int i=0;i<SceneOptions.IDS.length;i++){String id=SceneOptions.IDS[i],reason=SceneTuning.inactiveReason(runtime,i);if(!reason.isEmpty())checks.inactive("scene_"+id,SceneOptions.NAMES[i],"scene_"+id+"_supported",reason);else {final int index=i;checks.check("scene_"+id,SceneOptions.NAMES[i],"scene_"+id+"_supported",false,()->SceneTuning.supported(runtime,index));}}
        checks.check("outdoor","户外增强","outdoor_supported",true,()->runtime.receiverRegistered&&outdoor());
        // checkedHbm is non-null here only if the check's lambda built it. The note is added only
        // when the thresholds are tunable but the time budget is not.
        checks.check("hbm","HBM 触发与预算","outdoor_hbm_supported",false,()->hbm().tunable());if(checkedHbm!=null&&checkedHbm.tunable()&&!checkedHbm.budgetTunable())checks.explain("hbm","照度门槛可调；本机未启用 HBM 时间预算，保留系统的零计时配置。增强时长仍由户外会话设置控制。");
        checks.check("outdoor_range","高亮范围","outdoor_range_supported",false,()->range());
        checks.check("opr","画面限亮放宽","outdoor_opr_supported",false,()->range()&&OutdoorOpr.owners.contains(runtime.owner.getClass()));
        // Resolves a limit with 0.0 as its first argument, the controller's optional
        // mBrightnessMin and the HBM maximum, then lets OutdoorPolicy decide whether it is valid.
        checks.check("nit_limit","户外 nit 上限","outdoor_nit_limit_supported",true,()->OutdoorTuning.nitCaps.contains(runtime.owner.getClass())&&OutdoorPolicy.valid(new NitBrightnessLimit(runtime.owner).resolve(0.0,HookRuntime.optionalNumber(hbm().controller,"mBrightnessMin"),hbm().max())));
        checks.check("node_output","节点高亮框架接口","outdoor_node_supported",true,()->OutdoorNodeBridge.interfaces(runtime,range()));
        // A failing output-profile lookup is ignored so capabilities still go out. On
        // JSONException only a log line is written, and runs and report keep their previous
        // values.
        try{caps=checks.capabilities();try{caps.put("outdoor_output_profile",OutdoorOutputAccess.profile(runtime));}catch(Exception ignored){}report=checks.report(SystemClock.elapsedRealtime(),source);runs++;report.put("runs",runs);}catch(JSONException failed){runtime.log("功能自检结果生成失败");}
    }
}
