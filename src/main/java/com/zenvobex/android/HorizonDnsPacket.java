/*
 * Pulls the DNS payload out of an IPv4 UDP packet read from the tunnel and wraps a DNS answer back
 * into a reply packet that goes the other way. The builder writes a fresh 20-byte header, so it
 * does not depend on any options the request carried.
 */
package com.zenvobex.android;

import java.util.Arrays;

/** Minimal IPv4 UDP/53 parser and builder for safe DNS-only VPN forwarding. */
public final class HorizonDnsPacket{
 static int word(byte[]p,int o){return((p[o]&255)<<8)|(p[o+1]&255);}
 static void word(byte[]p,int o,int v){p[o]=(byte)(v>>8);p[o+1]=(byte)v;}
 public static byte[]query(byte[]p,int n){
  // 40 is the smallest packet that holds a 20-byte IP header, an 8-byte UDP header and a 12-byte
  // DNS header.
  if(n<40||(p[0]&240)!=0x40||p[9]!=17)return null;
  int ihl=(p[0]&15)*4,total=word(p,2);
  // The 0x3fff mask ignores the don't-fragment bit, so only packets with the more-fragments flag
  // or a non-zero offset are rejected.
  if(ihl<20||total>n||total<ihl+20||(word(p,6)&0x3fff)!=0||word(p,ihl+2)!=53)return null;
  int udpl=word(p,ihl+4);if(udpl<20||udpl+ihl!=total)return null;
  return Arrays.copyOfRange(p,ihl+8,ihl+udpl);
 }
 public static byte[]response(byte[]request,byte[]dns){
  if(dns.length<12||dns.length>65507)throw new IllegalArgumentException("DNS inválido");
  int ihl=(request[0]&15)*4,udp=dns.length+8,total=20+udp;byte[]p=new byte[total];
  p[0]=0x45;word(p,2,total);p[8]=64;p[9]=17;
  System.arraycopy(request,16,p,12,4);System.arraycopy(request,12,p,16,4);
  word(p,20,53);word(p,22,word(request,ihl));word(p,24,udp);
  System.arraycopy(dns,0,p,28,dns.length);word(p,10,checksum(p,0,20,0));
  // The UDP checksum also covers a pseudo-header: protocol 17, the UDP length and both addresses
  // at bytes 12 to 19. A result of 0 is sent as 65535 because 0 in UDP means no checksum.
  long sum=17+udp;for(int i=12;i<20;i+=2)sum+=word(p,i);int udpSum=checksum(p,20,total-20,sum);word(p,26,udpSum==0?65535:udpSum);return p;
 }
 static int checksum(byte[]p,int start,int len,long sum){
  int end=start+len;for(int i=start;i<end;i+=2)sum+=((p[i]&255)<<8)|((i+1<end)?p[i+1]&255:0);
  while(sum>>16!=0)sum=(sum&0xffff)+(sum>>16);return(~(int)sum)&0xffff;
 }
 /** Builds a SERVFAIL reply for the given DNS query. */
 public static byte[]failure(byte[]q){byte[]r=Arrays.copyOf(q,q.length);r[2]=(byte)((r[2]&1)|0x80);r[3]=(byte)((r[3]&0x10)|0x82);for(int i=6;i<12;i++)r[i]=0;return r;}
}
