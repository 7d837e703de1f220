/*
 * Collects packet events in a static list and writes them to one pcap file once no packet has been
 * added for DUMP_INTERVAL_NS nanoseconds. addToDroppedList records each packet and remembers its
 * enqueue time. A caller polls dumpListNow with the current nanosecond clock, and that call writes
 * the file and clears the list. Each record gets a 16-byte little-endian header, assembled in a
 * shared buffer before the payload.
 */
package com.bratefen.comboTCP.nio;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.DatatypeConverter;

public class PacketDump {

    private final static long DUMP_INTERVAL_NS = 705032704L;

    // the dropped packets are stored to disk in pcap format once
    // no packet has been added for DUMP_INTERVAL_NS
    private static ArrayList<ServerDataEvent> packetList = new ArrayList<ServerDataEvent>();
    /**
     * Enqueue time of the most recently added packet, null until the first addition.
     */
    private static Long latestAdditionns = null;
    
    public static final int PCAP_PACKET_HEADER_LEN = 16;
    
    public static void addToDroppedList(ServerDataEvent packet) {
        packetList.add(packet);
        latestAdditionns = packet.nanoTimeEnqueued;
    }
    
    /**
     * NOT thread safe
     */
    public static void dumpListNow(long nowns) {
        if ( packetList.isEmpty() )
            return;
        
        if (latestAdditionns == null)
            return;
        
        // Measures quiet time since the last addition, so a steady trickle of packets keeps
        // deferring the dump. The list is cleared even when writing fails, because dumpPackets
        // catches its IO errors.
        if ((nowns - latestAdditionns) > DUMP_INTERVAL_NS) {
            dumpPackets("/root/treloProxy-" + System.currentTimeMillis() + ".pcap", packetList);
            packetList.clear();
        }
    }
    
    /**
     * Fixed file header, written once at the start of each dump file before any record.
     */
    private static final byte[] globalHeader = DatatypeConverter.parseHexBinary("d4c3b2a1020004000000000000000000ffff000065000000");
    // a *reusable* array for the packet headet, so that we dont have to allocate memory all the time
    private static final byte[] packetheader = new byte[16];
    
    private static void dumpPackets(String filename, ArrayList<ServerDataEvent> aPacketList) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filename);
            out.write(globalHeader);
            for (int i = 0; i < packetList.size(); i++) {
                ServerDataEvent packet = aPacketList.get(i);

                // pcap record header (little endian): timestamp seconds, timestamp microseconds,
                // captured length, original length
                long timestampns = packet.nanoTimeEnqueued;
                // Splits the nanosecond timestamp: 3,500,250,000 ns gives 3 seconds and 500,250
                // microseconds.
                int nowsec  = (int)(timestampns/1000000000);
                int nowusec = (int)((timestampns%1000000000)/1000);

                System.arraycopy(intToByteArrayLE(nowsec),  0, packetheader,  0,  4);
                System.arraycopy(intToByteArrayLE(nowusec), 0, packetheader,  4,  4);
                byte[] bytelen = intToByteArrayLE(packet.data.length);
                System.arraycopy(bytelen,                   0, packetheader,  8,  4);
                // Captured and original length are set equal, so each record claims the full
                // payload.
                System.arraycopy(bytelen,                   0, packetheader, 12,  4);

                
                out.write(packetheader);
                out.write(packet.data);
                
            }
            
        } catch (IOException ioex) {
            System.err.println("Could not write to " + filename + ".");
            ioex.printStackTrace();
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

    }
    /**
     * Least significant byte comes first: 0x12345678 becomes 78 56 34 12.
     */
    public static final byte[] intToByteArrayLE(int value) {
        byte[] ret = new byte[4];
        ret[0] = (byte)(value & 0xFF);
        ret[1] = (byte)((value >> 8) & 0xFF);
        ret[2] = (byte)((value >> 16) & 0xFF);
        ret[3] = (byte)((value >> 24) & 0xFF);
        return ret;
    }
}
