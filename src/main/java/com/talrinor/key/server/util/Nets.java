/*
 * Finds an IPv4 address of this host as text. getIp first asks getIpBySocket which local address
 * the system would use to reach a destination. It falls back to getIpByInterface, which scans
 * network interfaces for private addresses, when that gives null or a loopback or wildcard
 * address. The methods share only the two constants.
 */
package com.talrinor.key.server.util;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 获取IP地址的方法集合
 */
public class Nets {

    /**
     * Results that getIp treats as unusable and replaces with an interface scan.
     */
    private static final Set<String> trashy = new HashSet<String>(Arrays.asList("127.0.0.1", "0.0.0.0"));

    private static final String empty = "";

    /**
     * 获取本机内网IP
     *
     * @param dest 目标地址，用于确定本机出口IP
     * @return 本机IP，获取失败时为空字符串
     */
    public static String getIp(String dest) {
        String ip = null;
        if (dest != null) ip = getIpBySocket(dest);
        // The interface scan runs when no destination was given or the route gave a loopback or
        // wildcard address; a SocketException from the scan yields the empty constant.
        if (ip == null || trashy.contains(ip)) {
            try {
                ip = getIpByInterface();
            } catch (SocketException e) {
                ip = empty;
            }
        }
        return ip;
    }

    /**
     * 获取本机内网IP
     *
     * @param dest host 或者 host:port
     * @return 本机IP，获取失败时为空字符串
     */
    public static String getIpBySocket(String dest) {
        String dstHost = dest;
        // Port 80 stays when dest has no colon or the text after the first colon is not an
        // integer, e.g. "db:x" connects to db on 80.
        int dstPort = 80;
        if (dstHost.contains(":")) {
            String[] splits = dstHost.split(":");
            dstHost = splits[0];
            try {
                dstPort = Integer.parseInt(splits[1]);
            } catch (Exception e) {
            }
        }
        DatagramSocket socket = null;
        try {
            // Connecting a UDP socket sends no packet; it only makes the system pick a route,
            // which fixes the local address the socket reports.
            socket = new DatagramSocket();
            socket.connect(InetAddress.getByName(dstHost), dstPort);
            if (socket.getLocalAddress() instanceof Inet4Address) {
                return socket.getLocalAddress().getHostAddress();
            } else {
                return InetAddress.getLocalHost().getHostAddress();
            }
        } catch (IOException e) {
            return empty;
        } finally {
            if (socket != null) socket.close();
        }
    }

    /**
     * 获取本机内网IP
     *
     * @return 逗号分隔的内网IPv4地址，没有时为空字符串
     */
    public static String getIpByInterface() throws SocketException {
        List<String> addresses = new ArrayList<String>(1);
        Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
        if (e == null) return empty;
        while (e.hasMoreElements()) {
            NetworkInterface n = e.nextElement();
            // Only interfaces that are up and are not loopback, virtual or point-to-point are
            // scanned.
            if (n.isLoopback() || n.isVirtual() || n.isPointToPoint() || !n.isUp()) continue;
            Enumeration<InetAddress> ee = n.getInetAddresses();
            while (ee.hasMoreElements()) {
                InetAddress i = ee.nextElement();
                // Keeps IPv4 addresses in the site-local ranges 10/8, 172.16/12 and 192.168/16.
                if (i instanceof Inet4Address && !i.isAnyLocalAddress() && i.isSiteLocalAddress()) {
                    addresses.add(i.getHostAddress());
                }
            }
        }
        if (addresses.isEmpty()) return empty;
        StringBuilder sb = new StringBuilder();
        for (String addr : addresses) {
            sb.append(",").append(addr);
        }
        return sb.substring(1);
    }

}
