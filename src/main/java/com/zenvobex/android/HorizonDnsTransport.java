/*
 * Sends a raw DNS query to a list of servers, first over UDP and over TCP when the answer is
 * truncated. Each socket is passed to the Protector before it connects. A reply is accepted only
 * if it has at least 12 bytes, the query's ID and the response bit.
 */
package com.zenvobex.android;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/** Protected DNS transport that prevents resolver queries from looping into the VPN. */
public final class HorizonDnsTransport{
 /**
  * Each method returns false when the socket could not be exempted, and the transport then fails
  * with an IOException.
  */
 public interface Protector{boolean udp(DatagramSocket socket);boolean tcp(Socket socket);}
 final Protector protector;final int port,timeout;
 public HorizonDnsTransport(Protector prot){this(prot,53,1800);}
 public HorizonDnsTransport(Protector prot,int dnsPort,int milliseconds){protector=prot;port=dnsPort;timeout=milliseconds;}
 /**
  * Tries the servers in order and returns the first answer. If all of them fail, it rethrows the
  * last error. An empty list throws a generic IOException.
  */
 public byte[]resolve(byte[]query,String[]servers)throws IOException{IOException last=null;for(String host:servers)try{return udp(query,host);}catch(IOException e){last=e;}throw last==null?new IOException("DNS indisponível"):last;}
 byte[]udp(byte[]query,String host)throws IOException{try(DatagramSocket socket=new DatagramSocket()){
  if(!protector.udp(socket))throw new IOException("Proteção de socket recusada");
  socket.connect(InetAddress.getByName(host),port);socket.setSoTimeout(timeout);socket.send(new DatagramPacket(query,query.length));
  byte[]buffer=new byte[65507];DatagramPacket packet=new DatagramPacket(buffer,buffer.length);
  // The timeout is a deadline for the whole exchange, not for each receive. Example: with 1800 ms,
  // a stray datagram ignored after 500 ms leaves a socket timeout of 1300 ms.
  long deadline=System.nanoTime()+timeout*1_000_000L;
  while(true){
   socket.receive(packet);int n=packet.getLength();
   // Skipped datagrams go back to waiting. setLength restores the full buffer, since receive
   // shrank it to the length of the previous datagram.
   if(n<12||buffer[0]!=query[0]||buffer[1]!=query[1]||(buffer[2]&0x80)==0){long remaining=(deadline-System.nanoTime())/1_000_000L;if(remaining<=0)throw new SocketTimeoutException();socket.setSoTimeout((int)remaining);packet.setLength(buffer.length);continue;}
   // Bit 0x02 of byte 2 is the truncation flag, so the same server is asked again over TCP.
   if((buffer[2]&2)!=0)return tcp(query,host);return Arrays.copyOf(buffer,n);
  }
 }}
 byte[]tcp(byte[]query,String host)throws IOException{try(Socket socket=new Socket()){
  if(!protector.tcp(socket))throw new IOException("Proteção de socket recusada");
  socket.connect(new InetSocketAddress(host,port),timeout);socket.setSoTimeout(timeout);DataOutputStream out=new DataOutputStream(socket.getOutputStream());
  // DNS over TCP puts a 2-byte big-endian length before each message, in both directions.
  out.writeShort(query.length);out.write(query);out.flush();DataInputStream in=new DataInputStream(socket.getInputStream());
  int n=in.readUnsignedShort();if(n<12)throw new IOException("Resposta DNS inválida");byte[]answer=new byte[n];in.readFully(answer);
  if(answer[0]!=query[0]||answer[1]!=query[1]||(answer[2]&0x80)==0)throw new IOException("Resposta DNS não corresponde à consulta");return answer;
 }}
}
