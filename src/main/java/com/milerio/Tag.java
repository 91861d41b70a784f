package com.milerio;

/**
 * One tag seen by the reader: its EPC, and its TID when listed by listEpcTid.
 */
public class Tag {
    /**
     * Both arrays are stored and returned by reference, so later changes to a passed or returned
     * array show through.
     */
    private byte[] epc;
    private byte[] tid;

    public byte[] getEpc() {
        return epc;
    }

    public void setEpc(byte[] epc) {
        this.epc = epc;
    }

    public byte[] getTid() {
        return tid;
    }

    public void setTid(byte[] tid) {
        this.tid = tid;
    }
}
