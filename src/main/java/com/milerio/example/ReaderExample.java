/*
 * Command-line sample that connects to a reader over serial or the network, then prints its
 * version and each tag's EPC with its TID. When any step fails, failed prints the response's error
 * message and the run stops. Once connected, all later steps run inside try/finally, so the reader
 * is disconnected on both normal and early returns. A failed connection returns before that block
 * and does not disconnect.
 */
package com.milerio.example;

import com.milerio.APIResponse;
import com.milerio.P218Reader;
import com.milerio.Tag;
import com.milerio.util.TextUtil;

import java.util.List;

/**
 * Connects a reader, prints its version, lists the tags' EPCs and reads each tag's TID, then
 * disconnects. Takes "serial PORT" or "net IP PORT LOCAL_IP LOCAL_PORT".
 */
public class ReaderExample {

    public static void main(String[] args) {
        P218Reader reader = new P218Reader();
        APIResponse<Void> connected;
        if (args.length == 2 && args[0].equals("serial")) {
            connected = reader.connectScanner(args[1]);
        } else if (args.length == 5 && args[0].equals("net")) {
            // Both ports go through Integer.parseInt, so a non-numeric port throws
            // NumberFormatException before any connection is tried.
            connected = reader.connectNet(args[1], Integer.parseInt(args[2]), args[3], Integer.parseInt(args[4]));
        } else {
            System.err.println("usage: serial PORT | net IP PORT LOCAL_IP LOCAL_PORT");
            return;
        }
        if (failed(connected)) {
            return;
        }
        try {
            APIResponse<String> version = reader.getReaderVersion();
            if (failed(version)) {
                return;
            }
            System.out.println("version: " + version.result());

            APIResponse<List<Tag>> tags = reader.listEpc();
            if (failed(tags)) {
                return;
            }
            for (Tag tag : tags.result()) {
                // These are the same arguments with which the test expects readData to return the
                // tag's TID as hex text; the four-byte array is passed as the password.
                APIResponse<String> tid = reader.readData(tag.getEpc(), (byte) 2, (byte) 0, (byte) 6, new byte[4]);
                if (failed(tid)) {
                    return;
                }
                System.out.println("epc " + TextUtil.bytes2HexString(tag.getEpc()) + " tid " + tid.result());
            }
        } finally {
            reader.disconnectScanner();
        }
    }

    private static boolean failed(APIResponse<?> response) {
        if (response.isFail()) {
            System.out.println(response.getErrorMessage());
        }
        return response.isFail();
    }
}
