/*
 * Tracks which apps are in the foreground so that each registered BrightnessControl can react to
 * them. A one-time install hooks the activity-resume callback, and when possible the
 * visible-requested setter, using reflection checks before each hook. The resume hook pushes a
 * focus Snapshot to every target, while the setter hook only invalidates the targets. A target
 * later re-reads the full state through query on a background executor, and the result comes back
 * on its handler. The targets set and the install flags are shared, and they are guarded by the
 * class lock.
 */
package top.pribenix.lumacurve.refactor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import top.pribenix.lumacurve.refactor.hooking.XC_MethodHook;
import top.pribenix.lumacurve.refactor.hooking.XposedBridge;

final class ForegroundApps {
    /**
     * An immutable view of one foreground reading; a null visible set means only the focused app
     * is known.
     */
    static final class Snapshot {
        final String pkg;
        final int user;
        final int display;
        final boolean visibilityKnown;
        final Set<String> visible;
        /**
         * The visible set is copied into a LinkedHashSet so its order stays stable for selected,
         * and a null package becomes "".
         */
        Snapshot(String packageName,int userId,int displayId){this(packageName,userId,displayId,null);} Snapshot(String packageName,int userId,int displayId,Set<String> visibleApps){pkg=packageName==null?"":packageName;user=userId;display=displayId;visibilityKnown=visibleApps!=null;visible=visibleApps==null?Collections.emptySet():Collections.unmodifiableSet(new LinkedHashSet<>(visibleApps));}
        // Without a visible-task list, only the focused app on the primary user and display counts.
        boolean contains(String name){return visibilityKnown?visible.contains(name):user==0&&display==0&&pkg.equals(name);}
        /**
         * Prefers the focused app, then falls back to the first visible candidate. With pkg "a",
         * visible {"b","a"} and candidates {"b"}, "a" fails the candidate check, so "b" is
         * returned.
         */
        String selected(Set<String> candidates){if(contains(pkg)&&candidates.contains(pkg))return pkg;for(String name:visible)if(candidates.contains(name))return name;return "";}
        static Snapshot unknown(){return new Snapshot("",-1,-1);}
    }
    /**
     * Uses an identity set, so two equal controls are still tracked separately and the same
     * instance is never added twice.
     */
    static final Set<BrightnessControl> targets=Collections.newSetFromMap(new IdentityHashMap<>());
    static boolean attempted, installed, multiWindowSupported; static String error="";
    /**
     * Runs on at most one daemon thread with a queue of 8. Beyond that, the default
     * ThreadPoolExecutor policy throws RejectedExecutionException from execute.
     */
    static Executor queryExecutor=new ThreadPoolExecutor(0,1,10L,TimeUnit.SECONDS,new ArrayBlockingQueue<>(8),r->{Thread t=new Thread(r,"HyperLux-visible-apps"); t.setDaemon(true); return t;});

    /**
     * Stale work is dropped on the worker by comparing the generation under the control's lock.
     * Any failure still posts an unknown snapshot with a message, so the control always gets a
     * finish call for a query that passes the check.
     */
    static void query(BrightnessControl control,long generation){queryExecutor.execute(()->{String message=""; synchronized(control){if(!control.foregroundQuerying||control.foregroundQueryGeneration!=generation||control.runtime.closed)return;} Snapshot snapshot; try{snapshot=query();}catch(Throwable t){snapshot=Snapshot.unknown();message="前台应用读取失败："+t;} final Snapshot result=snapshot; final String finalMessage=message; control.runtime.handler.post(()->control.finishForegroundQuery(generation,result,finalMessage));});}
    static synchronized boolean supported() { return installed; }
    static synchronized boolean install(ClassLoader loader) {
        // Only one attempt is ever made, so after a failure later calls keep returning false.
        if (attempted) return installed;
        attempted=true;
        try {
            Class<?> atms=Class.forName("com.android.server.wm.ActivityTaskManagerService",false,loader),record=Class.forName("com.android.server.wm.ActivityRecord",false,loader);
            // Return type and static checks run before hooking, so an unexpected framework shape
            // fails here instead of inside the hook.
            Method callback=atms.getDeclaredMethod("setLastResumedActivityUncheckLocked",record,String.class); if(callback.getReturnType()!=void.class||Modifier.isStatic(callback.getModifiers()))throw new IllegalStateException("Unknown foreground callback");
            callback.setAccessible(true);
            // The user id field is read from mUserId, with userId as the fallback name.
            Field lastResumed=HookEntry.field(atms,"mLastResumedActivity"),packageName=HookEntry.field(record,"packageName"),user; try{user=HookEntry.field(record,"mUserId");}catch(NoSuchFieldException e){user=HookEntry.field(record,"userId");}
            Method displayId=record.getDeclaredMethod("getDisplayId"); displayId.setAccessible(true);
            if(lastResumed.getType()!=record||packageName.getType()!=String.class||user.getType()!=int.class||displayId.getReturnType()!=int.class||Modifier.isStatic(lastResumed.getModifiers())||Modifier.isStatic(packageName.getModifiers())||Modifier.isStatic(user.getModifiers())||Modifier.isStatic(displayId.getModifiers()))throw new IllegalStateException("Unknown foreground fields");
            Field userField=user;
            // The hook returns early when no control is registered. Any reflection error yields
            // Snapshot.unknown() rather than propagating into the framework method.
            XposedBridge.hookMethod(callback,new XC_MethodHook(){@Override protected void afterHookedMethod(MethodHookParam param){if(param.hasThrowable())return;synchronized(ForegroundApps.class){if(targets.isEmpty())return;}Snapshot snapshot;try{Object activity=lastResumed.get(param.thisObject);snapshot=activity==null?Snapshot.unknown():new Snapshot((String)packageName.get(activity),userField.getInt(activity),((Integer)displayId.invoke(activity)).intValue());}catch(Throwable ignored){snapshot=Snapshot.unknown();}synchronized(ForegroundApps.class){for(BrightnessControl control:targets)control.enqueueForeground(snapshot);}}});
            installed=true;
            // Optional: visible-task tracking for multi-window; failure keeps focus-only detection.
            try{
                // Checks every member that query later reads on TaskInfo. Any mismatch leaves
                // multiWindowSupported false, while installed stays true.
                Method getTasks=atms.getMethod("getTasks",int.class,boolean.class,boolean.class,int.class); Class<?> taskInfo=Class.forName("android.app.TaskInfo",false,loader); Field visible=visibilityField(taskInfo); Method visibleSetter=record.getDeclaredMethod("setVisibleRequested",boolean.class); if(!List.class.isAssignableFrom(getTasks.getReturnType())||Modifier.isStatic(getTasks.getModifiers())||visible.getType()!=boolean.class||Modifier.isStatic(visible.getModifiers())||visibleSetter.getReturnType()!=boolean.class||Modifier.isStatic(visibleSetter.getModifiers()))throw new IllegalStateException("Unknown visible-task interface"); for(String name:new String[]{"userId","displayId"}){Field field=HookEntry.field(taskInfo,name); if(field.getType()!=int.class||Modifier.isStatic(field.getModifiers()))throw new IllegalStateException("Unknown task identity");} Field topActivity=HookEntry.field(taskInfo,"topActivity"); if(!topActivity.getType().getName().equals("android.content.ComponentName")||Modifier.isStatic(topActivity.getModifiers()))throw new IllegalStateException("Unknown task component");
                // Only a true result from the setter invalidates targets; the fresh state comes
                // from a later query, not from this hook.
                visibleSetter.setAccessible(true); XposedBridge.hookMethod(visibleSetter,new XC_MethodHook(){@Override protected void afterHookedMethod(MethodHookParam param){if(param.hasThrowable()||!Boolean.TRUE.equals(param.getResult()))return;synchronized(ForegroundApps.class){for(BrightnessControl control:targets)control.invalidateForeground();}}});
                multiWindowSupported=true;
            }catch(Throwable t){error="多窗口可见性接口不可用，沿用焦点判断："+t;}
        } catch (Throwable t) { error=t.toString(); XposedBridge.log("HyperLux foreground events unavailable: " + t); }
        return installed;
    }
    /**
     * Drops the control whenever no manual apps are set, it is disabled, off the main display or
     * asleep. A refresh is requested only on first registration.
     */
    static void attach(BrightnessControl control){if(control.options.manualApps.isEmpty()||!control.enabled()||!control.mainDisplay()||!control.awake()){detach(control);return;}if(!install(control.runtime.owner.getClass().getClassLoader()))return;boolean added;synchronized(ForegroundApps.class){added=targets.add(control);}if(added)refresh(control);}
    static void detach(BrightnessControl control){synchronized(ForegroundApps.class){targets.remove(control);}control.cancelForeground();}
    /**
     * Removing pending posts first keeps at most one queued foregroundQuery on the handler.
     */
    static void refresh(BrightnessControl control){control.runtime.handler.removeCallbacks(control.foregroundQuery);control.runtime.handler.post(control.foregroundQuery);}
    /**
     * Visible apps are collected only for tasks on user 0 and display 0 that report visible. More
     * than 128 tasks is treated as an error, matching the request size.
     */
    static Snapshot query() throws Exception { Class<?> atk=Class.forName("android.app.ActivityTaskManager"); Method getService=atk.getDeclaredMethod("getService"); getService.setAccessible(true); Object service=getService.invoke(null); Method focused=service.getClass().getMethod("getFocusedRootTaskInfo"); focused.setAccessible(true); Object root=focused.invoke(service); Object top=root==null?null:HookEntry.field(root.getClass(),"topActivity").get(root); Set<String> visible=null; if(multiWindowSupported){Method getTasks=service.getClass().getMethod("getTasks",int.class,boolean.class,boolean.class,int.class); getTasks.setAccessible(true); Object result=getTasks.invoke(service,128,false,false,0); if(!(result instanceof List<?>)||((List<?>)result).size()>128)throw new IllegalStateException("Invalid visible-task response"); visible=new LinkedHashSet<>(); for(Object task:(List<?>)result){if(task==null||HookEntry.field(task.getClass(),"userId").getInt(task)!=0||HookEntry.field(task.getClass(),"displayId").getInt(task)!=0||!visibilityField(task.getClass()).getBoolean(task))continue;Object activity=HookEntry.field(task.getClass(),"topActivity").get(task);if(activity==null)continue;visible.add((String)activity.getClass().getMethod("getPackageName").invoke(activity));}}
            // Without a focused top activity the user and display are -1, but a collected visible
            // set is kept, so contains can still match.
            if(top==null)return new Snapshot("",-1,-1,visible); Method pkg=top.getClass().getMethod("getPackageName"); return new Snapshot((String)pkg.invoke(top),HookEntry.field(root.getClass(),"userId").getInt(root),HookEntry.field(root.getClass(),"displayId").getInt(root),visible);}
    /**
     * Prefers isVisibleRequested and falls back to isVisible; the same rule is used at install and
     * at query time.
     */
    static Field visibilityField(Class<?> type) throws Exception { try{return HookEntry.field(type,"isVisibleRequested");}catch(NoSuchFieldException ignored){return HookEntry.field(type,"isVisible");} }
}
