/*
 * Stand-in for the board's firmware: the Ethernet settings that its service hands back.
 */
package com.qzheng;

public class EthIPConfig {

    public enum IpAssignment { STATIC, DHCP }

    public String mEthIpAddress;
    public String mEthNetmask;
    public String mEthGateway;
    public String mEthdns1;
    public String mEthdns2;
    public String mEthMac;
    public IpAssignment ipAssignment = IpAssignment.DHCP;
}
