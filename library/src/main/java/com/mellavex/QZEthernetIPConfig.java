/*
 * Holds Ethernet settings as public strings: address, netmask, gateway, two DNS servers, MAC and
 * assignment, all null at first.
 */
package com.mellavex;

/*
 * Ethenet IP config 
 */
public class QZEthernetIPConfig {

    public String mEthIpAddress = null;
    public String mEthNetmask = null;
    public String mEthGateway = null;
    public String mEthdns1 = null;
    public String mEthdns2 = null;
    public String mEthMac = null;
    public String mIpAssignment = null;
}
