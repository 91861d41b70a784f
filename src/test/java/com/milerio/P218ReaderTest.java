/*
 * JUnit tests that check the exact values a connected reader reports for two known tags, covering
 * listing, memory reads and writes, filtering, relays, pins, antennas and error messages. Most
 * tests get their reader from serialReader, which fails at once if the serial connection fails.
 * The epcs helper turns a listing into hex strings so that contents and order compare directly.
 */
package com.milerio;

import com.milerio.util.TextUtil;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs each job against the stand-in driver in stubs/, with the two tags that the pom sets in
 * READER_TAGS.
 */
public class P218ReaderTest {

    private static final String EPC1 = "E20000000000000000000001";
    private static final String EPC2 = "E20000000000000000000002";
    private static final byte[] PASSWORD = new byte[4];

    /**
     * It returns P218_16AntsReader, which the tests also assign to P218Reader variables, so it is
     * a subtype of P218Reader.
     */
    private static P218_16AntsReader serialReader() {
        P218_16AntsReader reader = new P218_16AntsReader();
        assertTrue(reader.connectScanner("/dev/ttyUSB0").isSuccess());
        return reader;
    }

    /**
     * It asserts success before calling result(), and it keeps the listing order, which the list
     * equality checks rely on.
     */
    private static List<String> epcs(APIResponse<List<Tag>> tags) {
        assertTrue(tags.isSuccess());
        List<String> epcs = new ArrayList<>();
        for (Tag tag : tags.result()) {
            epcs.add(TextUtil.bytes2HexString(tag.getEpc()));
        }
        return epcs;
    }

    @Test
    public void serialConnectListsEpcsAndDisconnects() {
        P218Reader reader = serialReader();
        assertEquals(Arrays.asList(EPC1, EPC2), epcs(reader.listEpc()));
        reader.disconnectScanner();
    }

    @Test
    public void netConnectListsEpcsWithTidsAndDisconnects() {
        P218Reader reader = new P218Reader();
        assertTrue(reader.connectNet("127.0.0.1", 6000, "127.0.0.1", 6001).isSuccess());
        List<Tag> tags = reader.listEpcTid().result();
        assertEquals(2, tags.size());
        assertEquals(EPC1, TextUtil.bytes2HexString(tags.get(0).getEpc()));
        // Each TID is 24 hex digits, or 12 bytes, and listEpcTid carries it in the same Tag as its
        // EPC.
        assertEquals("E2801100200000000000ABCD", TextUtil.bytes2HexString(tags.get(0).getTid()));
        assertEquals(EPC2, TextUtil.bytes2HexString(tags.get(1).getEpc()));
        assertEquals("E2801100200000000000BCDE", TextUtil.bytes2HexString(tags.get(1).getTid()));
        reader.disconnectScanner();
    }

    @Test
    public void readsTidAndWritesUserMemory() {
        P218Reader reader = serialReader();
        byte[] epc = reader.listEpc().result().get(1).getEpc();
        // Reading 6 units from offset 0 yields the 24-digit TID, so each unit is two bytes: 6 × 2
        // = 12 bytes.
        assertEquals("E2801100200000000000BCDE", reader.readData(epc, (byte) 2, (byte) 0, (byte) 6, PASSWORD).result());

        byte[] data = {0x12, 0x34, 0x56, 0x78};
        assertTrue(reader.writeData(epc, (byte) 3, (byte) 1, (byte) 2, data, PASSWORD).isSuccess());
        // Writing 4 bytes at offset 1 and then reading 4 units from offset 0 gives 0000 12345678
        // 0000: one unit left untouched, the two written units, and one more.
        assertEquals("0000123456780000", reader.readData(epc, (byte) 3, (byte) 0, (byte) 4, PASSWORD).result());
    }

    @Test
    public void filterNarrowsTheListing() {
        P218Reader reader = serialReader();
        assertTrue(reader.setFilter(88, new byte[]{0x02}).isSuccess());
        // EPC1 and EPC2 differ only in their last byte, 01 against 02, and after filtering on 02
        // only EPC2 is listed.
        assertEquals(Arrays.asList(EPC2), epcs(reader.listEpc()));
    }

    @Test
    public void relaysAndPins() {
        P218Reader reader = serialReader();
        // The constructor's first and second arguments come back as relay1 and relay2.
        assertTrue(reader.setRelay(new P218Reader.RelayStatus(false, true)).isSuccess());
        P218Reader.RelayStatus relays = reader.getRelay().result();
        assertFalse(relays.relay1);
        assertTrue(relays.relay2);

        assertTrue(reader.setOutputPin((byte) 0x05).isSuccess());
        assertEquals(Integer.valueOf(5), reader.getOutputPin().result());
        // The input pins are expected to read back the value just written to the output pins.
        assertEquals(Integer.valueOf(5), reader.getInputPin().result());
    }

    @Test
    public void versionWorkAntennaAndAutoMode() {
        P218Reader reader = serialReader();
        assertEquals("1-0", reader.getReaderVersion().result());
        assertTrue(reader.setWorkAnt((byte) 3).isSuccess());
        assertTrue(reader.autoMode(true).isSuccess());
    }

    @Test
    public void sixteenAntennaSelectionAndPolling() {
        P218_16AntsReader reader = new P218_16AntsReader();
        assertTrue(reader.connectNet("127.0.0.1", 6000, "127.0.0.1", 6001).isSuccess());
        assertTrue(reader.setWorkAnt16((byte) 16).isSuccess());
        // Polling sets read back unchanged and in order, both for a partial list and for all 16
        // antennas.
        assertTrue(reader.setAntPolling(Arrays.asList(1, 3)).isSuccess());
        assertEquals(Arrays.asList(1, 3), reader.getAntPolling().result());
        List<Integer> allAnts = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
        assertTrue(reader.setAntPolling(allAnts).isSuccess());
        assertEquals(allAnts, reader.getAntPolling().result());
    }

    @Test
    public void failuresCarryTheirMessages() {
        APIResponse<Void> noPort = new P218Reader().connectScanner("");
        assertTrue(noPort.isFail());
        assertEquals("com not found", noPort.getErrorMessage());

        // 300 is not a valid IPv4 octet.
        assertEquals("net init error", new P218Reader().connectNet("300.1.2.3", 6000, "127.0.0.1", 6001).getErrorMessage());

        P218Reader reader = serialReader();
        byte[] unknownEpc = new byte[12];
        assertEquals("no tag detected", reader.readData(unknownEpc, (byte) 2, (byte) 0, (byte) 6, PASSWORD).getErrorMessage());

        // Code 99 is expected to carry the generic unknown error message.
        assertEquals("unknown error", APIResponse.nullFail(99).getErrorMessage());
    }

    @Test(expected = RuntimeException.class)
    public void netConnectOnASerialReaderThrows() {
        // A reader already connected over serial is expected to throw when connectNet is called on
        // it.
        serialReader().connectNet("127.0.0.1", 6000, "127.0.0.1", 6001);
    }
}
