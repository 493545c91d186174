/*
 * Picks and checks a private working directory for privileged operations. It tries a fixed
 * directory under /data/adb first and a per-UID directory under /data/local second. secure()
 * checks each directory's owner, type and mode with lstat, and can create or chmod it when repair
 * is allowed. require() keeps the first directory that passes in the static selected field and
 * rechecks it, without repair, on later calls. report() describes both directories as JSON without
 * changing them.
 */
package top.pribenix.lumacurve.refactor;

import android.os.Process;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RootWorkspace {
    static final File PRIMARY=new File("/data/adb/luma_curve_refactor_test");
    static File selected;
    static String selectionError="";

    /**
     * Each UID gets its own path; for UID 0 this is "/data/local/.hyperlux-root-0".
     */
    static File temporary(){return new File("/data/local/.hyperlux-root-"+Process.myUid());}
    // Parent must be an owned directory without group/other write; the directory itself must be owned, non-symlinked and mode 0700.
    static void secure(File directory,boolean allowRepair)throws Exception{
        StructStat parent=Os.lstat(directory.getParent());
        if(!OsConstants.S_ISDIR(parent.st_mode)||parent.st_uid!=Process.myUid()||(parent.st_mode&022)!=0)throw new IOException("Root 工作目录的父目录不可信");
        // EEXIST is tolerated because the directory can appear between exists() and mkdir; the
        // lstat below still checks whatever is there.
        if(!directory.exists()&&allowRepair)try{Os.mkdir(directory.toString(),0700);}catch(ErrnoException exists){if(exists.errno!=OsConstants.EEXIST)throw exists;}
        StructStat status=Os.lstat(directory.toString());
        // Comparing against the real path rejects a path that resolves through a symlinked parent
        // or is not spelled canonically, which lstat on the final component cannot catch.
        if(!OsConstants.S_ISDIR(status.st_mode)||status.st_uid!=Process.myUid()||!directory.getAbsolutePath().equals(directory.toPath().toRealPath().toString()))throw new IOException("Root 工作目录身份不匹配");
        // 077 keeps only the group and other bits; for example mode 0755 leaves 055, which is
        // non-zero.
        if((status.st_mode&077)!=0){
            if(!allowRepair)throw new IOException("Root 工作目录尚未设置为私有");
            Os.chmod(directory.toString(),0700);
            // A fresh lstat confirms the chmod actually took effect.
            if((Os.lstat(directory.toString()).st_mode&077)!=0)throw new IOException("Root 工作目录权限未确认");
        }
        if(!directory.canRead()||!directory.canWrite()||!directory.canExecute())throw new IOException("Root 工作目录不可读写");
    }
    static synchronized File require()throws Exception{
        // A cached choice is only verified, never repaired, so a later loss of privacy throws here
        // while selected stays set.
        if(selected!=null){secure(selected,false);return selected;}
        Exception first=null;
        // The primary directory is preferred. The first failure becomes the cause, later failures
        // are suppressed on it, and selectionError keeps the last message.
        for(File candidate:new File[]{PRIMARY,temporary()}){
            try{secure(candidate,true);selected=candidate;return candidate;}
            catch(Exception e){selectionError=e.toString();if(first==null)first=e;else first.addSuppressed(e);}
        }
        throw new IOException("Root 权限不足，无法创建私有操作目录；已有设置未修改",first);
    }
    static void requireNative()throws Exception{
        // Direct node control also needs UID 0 and always uses the primary directory, whatever
        // require() selected.
        if(Process.myUid()!=0)throw new IOException("直接控制屏幕节点需要 UID 0；其他功能按实际权限使用");
        secure(PRIMARY,true);
    }
    /**
     * Failure is recorded rather than thrown, so report() can show it later.
     */
    static void initialize(){try{require();}catch(Exception e){selectionError=e.toString();}}
    static synchronized JSONObject report()throws JSONException{
        JSONObject out=new JSONObject().put("selected",selected==null?"":selected.toString()).put("native_directory",PRIMARY.toString());
        JSONArray routes=new JSONArray();
        boolean selectedUsable=false;
        String selectedError="";
        // Repair is off here, so reporting never creates or chmods a directory. readable and
        // writable are both set from the same secure() outcome.
        for(File directory:new File[]{PRIMARY,temporary()}){
            JSONObject route=new JSONObject().put("id",directory.equals(PRIMARY)?"root_private_storage":"root_temporary_storage").put("path",directory.toString()).put("selected",directory.equals(selected));
            try{secure(directory,false);if(directory.equals(selected))selectedUsable=true;route.put("readable",true).put("writable",true);}
            catch(Exception e){if(directory.equals(selected))selectedError=e.toString();route.put("readable",false).put("writable",false).put("detail",e.toString());}
            routes.put(route);
        }
        return out.put("selected_usable",selectedUsable).put("selected_error",selectedError).put("routes",routes).put("selection_error",selectionError);
    }
}
