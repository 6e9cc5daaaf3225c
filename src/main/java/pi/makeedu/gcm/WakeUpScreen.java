package pi.makeedu.gcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class WakeUpScreen {
    private static PowerManager.WakeLock wakeLock;
    /**
     * 해당 메소드로 들어온 Context는 acquire 시키기 위한 context(타겟 context)
     */

    @SuppressLint("InvalidWakeLockTag")
    public static void acquire(Context targetContext, long timeout){
        /**
         * 타겟 컨텍스트에 대한 wakelock 생성
         */
        release();
        wakeLock = ((PowerManager) targetContext.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, targetContext.getClass().getName());

        if( timeout > 0L ) {
            wakeLock.acquire(timeout);   /// acquire 상태로 변경
        }
        else {
            wakeLock.acquire();         // 시간 조건이 없을 경우, 바로 acquire 상태로 변경
        }
        Log.i("log==", "===4");
    }

    public static void acquire(Context targetContext){
        acquire(targetContext, 0L);
    }

    public static void release(){
        if(wakeLock != null && wakeLock.isHeld()){
            wakeLock.release();
        }
    }

}// end class
