/*
 * Drives an RFID reader through a native library bound with JNA, over either a serial port or a
 * network link. One of two handle fields is filled by connectScanner or connectNet, and every
 * later operation checks which one is set to pick the serial function (with a card index of 0) or
 * its network twin. Each native call returns an int status that is wrapped in APIResponse, and tag
 * reads decode length-prefixed records from a fixed 7680-byte buffer into Tag objects. A
 * successful connect is needed first, as operations read the handle of whichever link was opened.
 */
package com.milerio;

import com.milerio.util.TextUtil;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class P218Reader {

    private static final Logger logger = Logger.getLogger(P218Reader.class.getSimpleName());

    /**
     * JNA maps each method to the native function of the same name in the ReaderDynamicLib
     * library, loaded when INSTANCE is first initialised. Serial functions take a Pointer handle
     * plus a trailing CardIndex; the Net_ variants take the network handle and drop that index.
     * All return 0 on success or a status code that APIResponse turns into text.
     */
    interface ReaderDynamicLib extends Library {
        ReaderDynamicLib INSTANCE = Native.load("ReaderDynamicLib",ReaderDynamicLib.class);

        public int EPC1G2_ReadLabelID(Pointer phScanner, byte EPCAndTIDMode, int AdrTID, byte LenTID, byte[] Password,
                                      byte[] Buffer, IntByReference EPCLength, int CardIndex);

        public int Net_EPC1G2_ReadLabelID(Pointer portHandle, byte EPCAndTIDMode, int AdrTID,
                                          byte LenTID, byte[] Password, byte[] Buffer, IntByReference EPCLength);


        public int EPC1G2_ReadWordBlock(Pointer phScanner, byte AdrTagLen, byte[] AdrTagData, byte MemBank, byte StartWordPrt,
                                        byte WordCount, byte[] CardData, byte[] AccessKey, int CardIndex);

        public int Net_EPC1G2_ReadWordBlock(Pointer portHandle, byte AdrTagLen, byte[] AdrTagData, byte MemBank,
                                            byte StartWordPrt, byte WordCount, byte[] CardData, byte[] AccessKey);

        public int EPC1G2_WriteWordBlock(Pointer phScanner, byte AdrTagLen, byte[] AdrTagData, byte MemBank,
                                         byte StartWordPrt, byte WordCount, byte[] data, byte[] AccessKey, int CardIndex);

        public int Net_EPC1G2_WriteWordBlock(Pointer portHandle, byte AdrTagLen, byte[] AdrTagData, byte MemBank,
                                             byte StartWordPrt, byte WordCount, byte[] data, byte[] AccessKey);


        public int EPC1G2_ReadLabelIDTid(Pointer phScanner, byte EPCAndTIDMode, int AdrTID, byte LenTID, byte[] Password, byte[] Buffer, IntByReference EPCLength, int CardIndex);

        public int Net_EPC1G2_ReadLabelIDTid(Pointer portHandle, byte EPCAndTIDMode, int AdrTID, byte LenTID, byte[] Password, byte[] Buffer, IntByReference EPCLength);


        public int ConnectScanner(PointerByReference phScanner, String   ComPort, IntByReference Baudrate);
        public int Net_ConnectScanner(PointerByReference PortHandle, String   IP, int Port, String LocalIP, int LocalPort);
        public int DisconnectScanner(Pointer phScanner);
        public int Net_DisconnectScanner(Pointer PortHandle);


        int SetAntenna(Pointer phScanner, int AntSet, int CardIndex);
        int Net_SetAntenna(Pointer phScanner, int AntSet);

        int SelectAntenna(Pointer phScanner, byte Ant, int CardIndex);
        int Net_SelectAntenna(Pointer phScanner, byte Ant);


        int AutoMode(Pointer phScanner, byte Start,int ReaderAdr);
        int Net_AutoMode(Pointer phScanner, byte Start);


        int SetAntPolling(Pointer phScanner,int AntBitmap,int CardIndex);
        int Net_SetAntPolling(Pointer phScanner,int AntBitmap);

        int GetAntPolling(Pointer phScanner,IntByReference RefAnt,int CardIndex);
        int Net_GetAntPolling(Pointer phScanner,IntByReference RefAnt);


        int SetRelay(Pointer phScanner, int ComBit,int CardIndex);
        int Net_SetRelay(Pointer phScanner, int ComBit);

        int GetRelay(Pointer phScanner, IntByReference RefComBit,int CardIndex);
        int Net_GetRelay(Pointer phScanner, IntByReference RefComBit);


        int GetInputPin(Pointer phScanner, IntByReference RefComBit,int CardIndex);
        int Net_GetInputPin(Pointer phScanner, IntByReference RefComBit);

        int SetOutputPin(Pointer phScanner, byte OutputPin,int CardIndex);
        int Net_SetOutputPin(Pointer phScanner, byte OutputPin);

        int GetOutputPin(Pointer phScanner, IntByReference RefComBit,int CardIndex);
        int Net_GetOutputPin(Pointer phScanner, IntByReference RefComBit);

        int SetReportFilter(Pointer phScanner, int AntBitmap,int RSSI_threshold,byte[]ReaderName,int CardIndex);
        int Net_SetReportFilter(Pointer phScanner, int AntBitmap,int RSSI_threshold,byte[]ReaderName);


        int GetReaderVersion(Pointer hScanner, IntByReference SubVersion, IntByReference UpdateVersion, int CardIndex);
        int Net_GetReaderVersion(Pointer hScanner, IntByReference SubVersion, IntByReference UpdateVersion);
    }

    /**
     * Mutable pair of relay states; relay1 maps to bit 0 and relay2 to bit 1 of the native relay
     * word.
     */
    public static class  RelayStatus{
        public boolean relay1;
        public boolean relay2;

        public RelayStatus() {
        }

        public RelayStatus(boolean relay1, boolean relay2) {
            this.relay1 = relay1;
            this.relay2 = relay2;
        }

        @Override
        public String toString() {
            return "RelayStatus{" +
                    "relay1=" + relay1 +
                    ", relay2=" + relay2 +
                    '}';
        }
    }

    /**
     * Packs the two flags into a bitmask, so both on give 0x03 and only relay2 gives 0x02, then
     * sends it over whichever link is open.
     */
    public APIResponse<Void> setRelay(RelayStatus status) {
        int relay = 0;
        if(status.relay1) {
            relay |= 0x01;
        }
        if (status.relay2) {
            relay |= 0x02;
        }

        int ret = 0;
        if (handler != null) {
            ret = ReaderDynamicLib.INSTANCE.SetRelay(handler.getValue(), relay, 0);
        } else {
            ret = ReaderDynamicLib.INSTANCE.Net_SetRelay(hSocket.getValue(), relay);
        }

        // Returns the native status as is, so 0 reports success.
        return new APIResponse<>(null, ret);
    }

    public APIResponse<RelayStatus> getRelay() {
        IntByReference relay = new IntByReference();
        int ret = 0;
        if (handler != null) {
            ret = ReaderDynamicLib.INSTANCE.GetRelay(handler.getValue(), relay, 0);
        } else {
            ret = ReaderDynamicLib.INSTANCE.Net_GetRelay(hSocket.getValue(), relay);
        }

        // On failure the out value is never read.
        if (ret != 0) {
            return APIResponse.nullFail(ret);
        }
        RelayStatus status = new RelayStatus();
        // Bit 0 is relay1 and bit 1 relay2: a word of 2 gives relay1 false and relay2 true; higher
        // bits are ignored.
        status.relay1 = (relay.getValue() & 0x01) == 1;
        status.relay2 = ((relay.getValue() >> 1) & 0x01) == 1;
        return APIResponse.ok(status);
    }

    /**
     * At most one of these two handles is set per instance: handler for a serial port, hSocket for
     * a network link. Methods treat a non-null handler as serial and otherwise use hSocket.
     */
    protected PointerByReference handler;
    protected PointerByReference hSocket;

    public APIResponse<Void> connectScanner(String port) {
        // Refuses to mix transports on one instance; a fresh reader object is needed for each
        // link.
        if (hSocket != null) {
            throw new RuntimeException("already connected to a udp endpoint, please create a new client to connect");
        }
        // The native call fills baud with a rate value, which is not kept.
        IntByReference baud = new IntByReference();
        PointerByReference handler = new PointerByReference();
        int ret = ReaderDynamicLib.INSTANCE.ConnectScanner(handler, port, baud);
        if (ret == 0) {
            // The field is only assigned on success, so a failed attempt leaves the instance
            // unconnected and the call can be tried again.
            this.handler = handler;
            return APIResponse.ok();
        }
        return APIResponse.nullFail(ret);
    }


    /**
     * ip and port go to the native IP and Port parameters; hostIP and hostPort fill its LocalIP
     * and LocalPort parameters.
     */
    public APIResponse<Void> connectNet(String ip, int port, String hostIP, int hostPort) {
        if (handler != null) {
            throw new RuntimeException("already connected to a rs232 port, please create a new client to connect");
        }

        PointerByReference sock = new PointerByReference();
        int ret = ReaderDynamicLib.INSTANCE.Net_ConnectScanner(sock, ip, port, hostIP, hostPort);
        if (ret == 0) {
            this.hSocket = sock;
            return APIResponse.ok();
        }

        return APIResponse.nullFail(ret);
    }

    /**
     * Picks the serial close when handler is set and the network close otherwise; the native
     * status is not returned.
     */
    public void disconnectScanner() {
        if (handler != null) {
            ReaderDynamicLib.INSTANCE.DisconnectScanner(handler.getValue());
        } else {
            ReaderDynamicLib.INSTANCE.Net_DisconnectScanner(hSocket.getValue());
        }
    }


    /**
     * Runs one inventory and returns the EPC of every tag seen, with the library writing the
     * record count into count and the records into buff.
     */
    public APIResponse<List<Tag>> listEpc() {
        byte[] buff=new byte[7680];
        IntByReference count = new IntByReference();
        int ret;
        if (handler != null) {
            // The same fixed arguments (mode 1, zero TID address and length, empty password) are
            // used on both links.
            ret = ReaderDynamicLib.INSTANCE.EPC1G2_ReadLabelID(handler.getValue(), (byte)1, 0, (byte)0, new byte[0], buff, count, 0);
        } else {
            ret = ReaderDynamicLib.INSTANCE.Net_EPC1G2_ReadLabelID(hSocket.getValue(), (byte)1, 0, (byte)0, new byte[0], buff, count);
        }
        if (ret == 0) {
            List<Tag> epcs = new ArrayList<>();
            int idex=0;
            // Each record is one length byte counting 16-bit words followed by that many words of
            // EPC. Example: a buffer starting 6, then 12 EPC bytes, then 4 gives a first EPC of 12
            // bytes copied from index 1, and idex moves to 13, where the next length 4 yields 8
            // bytes.
            for(int i=0;i<count.getValue();i++) {
                int len=buff[idex]*2;
                byte[] epc=new byte[len];
                System.arraycopy(buff,idex+1,epc,0,len);
                idex+=len+1;

                // Each decoded EPC is also printed to standard output as hex.
                System.out.println("epc: "+ TextUtil.bytes2HexString(epc));
                Tag tagInfo = new Tag();
                tagInfo.setEpc(epc);
                epcs.add(tagInfo);
            }
            return APIResponse.ok(epcs);
        } else {
            System.err.println("list epc fail: "+ ret);
            return APIResponse.nullFail(ret);
        }
    }

    /**
     * Package-private variant that reads EPC and TID together through the Tid native functions.
     */
    APIResponse<List<Tag>> listEpcTid() {
        byte[] buff = new byte[7680];
        IntByReference count = new IntByReference();
        int ret;
        if (handler != null) {
            ret = ReaderDynamicLib.INSTANCE.EPC1G2_ReadLabelIDTid(handler.getValue(), (byte)1, 0, (byte)0, new byte[0], buff, count, 0);
        } else {
            ret = ReaderDynamicLib.INSTANCE.Net_EPC1G2_ReadLabelIDTid(hSocket.getValue(), (byte)1, 0, (byte)0, new byte[0], buff, count);
        }
        if (ret == 0) {
            List<Tag> epcs = new ArrayList<>();
            int idex = 0;
            // Each tag is two back-to-back length-prefixed fields, EPC then TID, each length byte
            // counting words: with bytes 6, 12 EPC bytes, 6, 12 TID bytes, the TID length is read
            // at index 13 and the next tag starts at 26.
            for (int i = 0; i < count.getValue(); i++) {
                int epcLen = buff[idex]*2;
                byte[] epc = new byte[epcLen];
                System.arraycopy(buff, idex + 1, epc, 0, epcLen);
                idex += epcLen + 1;

                int tidLen = buff[idex]*2;
                byte[] tid = new byte[tidLen];
                System.arraycopy(buff, idex + 1, tid, 0, tidLen);
                idex += tidLen + 1;

                Tag info = new Tag();
                info.setEpc(epc);
                info.setTid(tid);
                epcs.add(info);
            }
            return APIResponse.ok(epcs);
        } else {
            System.err.println("list epc/tid fail: "+ ret);
            return APIResponse.nullFail(ret);
        }
    }


    /**
     * Reads len words from memory bank mem starting at word ptr of the tag whose EPC is given, so
     * the output buffer holds len*2 bytes; for example len 4 allocates 8 bytes. The EPC length is
     * passed in words (epc.length/2), and on success the bytes come back as a hex string built by
     * TextUtil.
     */
    public APIResponse<String> readData(byte[] epc, byte mem, byte ptr, byte len, byte[] password) {
        byte[] outData = new byte[len*2];
        int ret;
        if (this.handler != null) {
            ret = ReaderDynamicLib.INSTANCE.EPC1G2_ReadWordBlock(handler.getValue(), (byte)(epc.length/2), epc, mem, ptr, len, outData, password, 0);
        } else {
            ret = ReaderDynamicLib.INSTANCE.Net_EPC1G2_ReadWordBlock(hSocket.getValue(), (byte)(epc.length/2), epc, mem, ptr, len, outData, password);
        }

        if (ret != 0) {
            return APIResponse.nullFail(ret);
        } else {
            return new APIResponse<>(TextUtil.bytes2HexString(outData), ret);
        }
    }

    /**
     * Writes len words from data to bank mem at word ptr on the tag addressed by epc, whose length
     * is passed in words. The native status is returned unchanged, so 0 gives a successful
     * response.
     */
    public APIResponse<Void> writeData(byte[] epc, byte mem, byte ptr, byte len, byte[] data, byte[] password) {
        int ret;
        if (this.handler != null) {
            ret = ReaderDynamicLib.INSTANCE.EPC1G2_WriteWordBlock(handler.getValue(), (byte)(epc.length/2), epc, mem, ptr, len, data, password, 0);
        } else {
            ret = ReaderDynamicLib.INSTANCE.Net_EPC1G2_WriteWordBlock(hSocket.getValue(), (byte)(epc.length/2), epc, mem, ptr, len, data, password);
        }
        return APIResponse.nullFail(ret);
    }


    /**
     * Sends 1 to start and 0 to stop automatic mode; on the serial link the last argument fills
     * the ReaderAdr parameter with 0.
     */
    public APIResponse<Void> autoMode(boolean start) {
        int ret;
        if (this.handler != null) {
            ret = ReaderDynamicLib.INSTANCE.AutoMode(handler.getValue(), start ? (byte)1 : (byte)0, 0);
        } else {
            ret = ReaderDynamicLib.INSTANCE.Net_AutoMode(hSocket.getValue(), start ? (byte)1 : (byte)0);
        }
        return APIResponse.nullFail(ret);
    }

    /**
     * Turns a 1-based antenna number into a one-bit mask: antenna 1 gives 1, antenna 3 gives 4.
     */
    public APIResponse<Void> setWorkAnt(byte antNo) {
        int ant = 1 << (antNo - 1);
        int ret;
        if (handler != null) {
            ret = ReaderDynamicLib.INSTANCE.SetAntenna(handler.getValue(), ant, 0);
        } else {
            ret = ReaderDynamicLib.INSTANCE.Net_SetAntenna(hSocket.getValue(), ant);
        }
        return APIResponse.nullFail(ret);
    }

    /**
     * Lets subclasses choose the serial or network call the same way this class does.
     */
    protected boolean isRS232() {
        return handler != null;
    }


    /**
     * The two out values from the native call are joined as "first-second", so 3 and 7 give "3-7".
     */
    public APIResponse<String> getReaderVersion() {
        IntByReference hw = new IntByReference();
        IntByReference sw = new IntByReference();
        int ret;
        if (handler != null) {
            ret = ReaderDynamicLib.INSTANCE.GetReaderVersion(handler.getValue(), hw, sw, 0);
        } else {
            ret = ReaderDynamicLib.INSTANCE.Net_GetReaderVersion(hSocket.getValue(), hw, sw);
        }
        if (ret != 0) {
            System.err.println("get version fail: " + ret);
            return APIResponse.nullFail(ret);
        } else {
            return APIResponse.ok(String.format("%d-%d", hw.getValue(), sw.getValue()));
        }
    }

    /**
     * addr fills the native AntBitmap slot, the mask's bit count fills the RSSI_threshold slot and
     * the mask bytes go in as ReaderName; a 4-byte mask sends 32.
     */
    public APIResponse<Void> setFilter(int addr, byte[] mask) {
        int ret;
        if (handler != null) {
            ret = ReaderDynamicLib.INSTANCE.SetReportFilter(handler.getValue(), addr, mask.length * 8, mask, 0);
        } else {
            ret = ReaderDynamicLib.INSTANCE.Net_SetReportFilter(hSocket.getValue(), addr, mask.length * 8, mask);
        }
        if (ret != 0) {
            System.err.println("setFilter fail: " + ret);
            return APIResponse.nullFail(ret);
        } else {
            return APIResponse.ok();
        }
    }

    /**
     * Returns the raw input pin word from the reader with no bit decoding.
     */
    public APIResponse<Integer> getInputPin() {
        IntByReference status = new IntByReference();
        int ret;
        if (handler != null) {
            ret = ReaderDynamicLib.INSTANCE.GetInputPin(handler.getValue(), status, 0);
        } else {
            ret = ReaderDynamicLib.INSTANCE.Net_GetInputPin(hSocket.getValue(), status);
        }
        if (ret != 0) {
            System.err.println("getInputPin fail: " + ret);
            return APIResponse.nullFail(ret);
        } else {
            return APIResponse.ok(status.getValue());
        }
    }

    /**
     * status is passed straight through as the output pin byte.
     */
    public APIResponse<Void> setOutputPin(byte status) {
        int ret;
        if (handler != null) {
            ret = ReaderDynamicLib.INSTANCE.SetOutputPin(handler.getValue(), status, 0);
        } else {
            ret = ReaderDynamicLib.INSTANCE.Net_SetOutputPin(hSocket.getValue(), status);
        }
        if (ret != 0) {
            System.err.println("setOutputPin fail: " + ret);
            return APIResponse.nullFail(ret);
        } else {
            return APIResponse.ok();
        }
    }

    /**
     * Returns the raw output pin word, undecoded, as the counterpart of setOutputPin.
     */
    public APIResponse<Integer> getOutputPin() {
        IntByReference status = new IntByReference();
        int ret;
        if (handler != null) {
            ret = ReaderDynamicLib.INSTANCE.GetOutputPin(handler.getValue(), status, 0);
        } else {
            ret = ReaderDynamicLib.INSTANCE.Net_GetOutputPin(hSocket.getValue(), status);
        }
        if (ret != 0) {
            System.err.println("getOutputPin fail: " + ret);
            return APIResponse.nullFail(ret);
        } else {
            return APIResponse.ok(status.getValue());
        }
    }
}
