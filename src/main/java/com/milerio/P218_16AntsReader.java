/*
 * Adds 16-antenna control on top of P218Reader, choosing the serial or network call through the
 * inherited isRS232 check and handle fields.
 */
package com.milerio;

import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.List;

public class P218_16AntsReader extends P218Reader {
	
    /**
     * Passes antNo unchanged to SelectAntenna, unlike setWorkAnt in the parent, which converts the
     * number to a bitmask.
     */
    public APIResponse<Void> setWorkAnt16(byte antNo) {
        int ret;
        if(isRS232()){
            ret = ReaderDynamicLib.INSTANCE.SelectAntenna(this.handler.getValue(), antNo, 0);
        }else{
            ret = ReaderDynamicLib.INSTANCE.Net_SelectAntenna(hSocket.getValue(), antNo);
        }

        return APIResponse.nullFail(ret);
    }

    public APIResponse<Void> setAntPolling(List<Integer> ants) {
        // This size check runs only when the JVM has assertions enabled.
        assert ants.size() <= 16 && ants.size() > 0;
        int antBitmap = 0;
        // Each 1-based antenna adds its bit: antennas 1 and 3 give 1 + 4 = 5.
        for (int ant : ants) {
           antBitmap += 1 << (ant - 1);
        }
        int ret;
        if(isRS232()){
            ret = ReaderDynamicLib.INSTANCE.SetAntPolling(this.handler.getValue(), antBitmap, 0);
        }else{
            ret = ReaderDynamicLib.INSTANCE.Net_SetAntPolling(hSocket.getValue(), antBitmap);
        }

        return APIResponse.nullFail(ret);
    }

    public APIResponse<List<Integer>> getAntPolling() {
        IntByReference ants = new IntByReference();
        int ret;
        if (isRS232()) {
            ret = ReaderDynamicLib.INSTANCE.GetAntPolling(this.handler.getValue(), ants, 0);
        } else {
            ret = ReaderDynamicLib.INSTANCE.Net_GetAntPolling(hSocket.getValue(), ants);
        }
        if (ret == 0) {
            int bitmap = ants.getValue();
            List<Integer> _ants = new ArrayList<>();
            // Only the low 16 bits are read, bit i becoming antenna i+1, so a bitmap of 5 returns
            // [1, 3].
            for (int i = 0; i < 16; i++) {
                if ((bitmap & (1 << i)) != 0) {
                    _ants.add(i + 1);
                }
            }
            return APIResponse.ok(_ants);
        } else {
            return APIResponse.nullFail(ret);
        }
    }

}
