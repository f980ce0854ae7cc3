/*
 * Runs a VPN that routes only one private DNS address, and only for this app's traffic.
 * onStartCommand builds the tunnel and starts a Session thread that polls the tunnel, keeps UDP/53
 * queries and hands each one to a worker pool. Each worker resolves the query through a protected
 * HorizonDnsTransport and writes the reply packet back into the tunnel. The static active field
 * and the "provider" preference hold the chosen provider, which HorizonDnsUi reads to restore or
 * show the choice. shutdown is the one teardown path, and its clear flag decides whether the saved
 * choice survives.
 */
package com.zenvobex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;
import android.util.Log;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Foreground VPN that exposes only a private DNS server address to this app. */
public final class HorizonDnsService extends VpnService{
 public static final String PREFS="horizon_dns_vpn",STOP="com.zenvobex.android.STOP_DNS";
 /**
  * Holds "off" whenever no session runs. onStartCommand compares it with the requested provider to
  * skip a restart.
  */
 public static volatile String active="off";
 private final Handler main=new Handler(Looper.getMainLooper());
 /**
  * shutdown clears this before closing the session, so a session's own error handler can tell that
  * it was replaced or stopped on purpose.
  */
 private volatile Session current;

 private static String[]servers(String provider){
  if("google".equals(provider))return new String[]{"8.8.8.8","8.8.4.4"};
  if("cloudflare".equals(provider))return new String[]{"1.1.1.1","1.0.0.1"};
  if("opendns".equals(provider))return new String[]{"208.67.222.222","208.67.220.220"};
  return null;
 }
 @Override public int onStartCommand(Intent intent,int flags,int startId){
  // A null intent means the system restarted the service without the original extras, so it stops
  // and clears the saved choice instead of guessing a provider.
  if(intent==null||STOP.equals(intent.getAction())){shutdown(true);stopSelf();return START_NOT_STICKY;}
  String provider=intent.getStringExtra("provider");String[]dns=servers(provider);
  if(dns==null||prepare(this)!=null){shutdown(true);stopSelf();return START_NOT_STICKY;}
  if(provider.equals(active)&&current!=null)return START_NOT_STICKY;
  // The old session is closed without clearing the preference, because a new provider is about to
  // be saved.
  shutdown(false);
  try{
   // The service goes into the foreground before the slower tunnel setup.
   notification(provider);
   ParcelFileDescriptor tun=new Builder().setSession("VPN / DNS — "+provider).setMtu(32767)
    .addAddress("10.111.0.1",32).addDnsServer("10.111.0.2").addRoute("10.111.0.2",32)
    .allowFamily(OsConstants.AF_INET6).addAllowedApplication(getPackageName()).setBlocking(false).establish();
   if(tun==null)throw new IOException("VPN não autorizada");
   Session session=new Session(tun,dns);current=session;active=provider;
   getSharedPreferences(PREFS,MODE_PRIVATE).edit().putString("provider",provider).apply();
   session.start();
   Toast.makeText(this,"VPN / DNS ativado: "+provider,Toast.LENGTH_SHORT).show();
  }catch(Exception e){Log.e("HorizonDns","Falha ao ativar DNS",e);shutdown(true);
   Toast.makeText(this,"Não foi possível ativar a VPN / DNS neste aparelho.",Toast.LENGTH_LONG).show();stopSelf();}
  return START_NOT_STICKY;
 }

 private void notification(String provider){
  NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
  if(Build.VERSION.SDK_INT>=26)nm.createNotificationChannel(new NotificationChannel("horizon_dns","VPN / DNS",NotificationManager.IMPORTANCE_LOW));
  Notification.Builder b=Build.VERSION.SDK_INT>=26?new Notification.Builder(this,"horizon_dns"):new Notification.Builder(this);
  int icon=getApplicationInfo().icon;Intent open=getPackageManager().getLaunchIntentForPackage(getPackageName());
  int piFlags=PendingIntent.FLAG_UPDATE_CURRENT|(Build.VERSION.SDK_INT>=23?PendingIntent.FLAG_IMMUTABLE:0);
  PendingIntent click=PendingIntent.getActivity(this,301,open,piFlags);
  PendingIntent stop=PendingIntent.getService(this,302,new Intent(this,HorizonDnsService.class).setAction(STOP),piFlags);
  b.setSmallIcon(icon).setContentTitle("VPN / DNS ativo").setContentText(provider+" — somente DNS do aplicativo").setContentIntent(click).setOngoing(true).addAction(android.R.drawable.ic_menu_close_clear_cancel,"Desativar",stop);
  if(Build.VERSION.SDK_INT>=34)startForeground(301,b.build(),ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);else startForeground(301,b.build());
 }
 /**
  * Sets current to null before close, so the posted error handler in run sees a different session
  * and does nothing.
  */
 private void shutdown(boolean clear){Session s=current;current=null;active="off";if(s!=null)s.close();if(clear)getSharedPreferences(PREFS,MODE_PRIVATE).edit().putString("provider","off").apply();stopForeground(true);}
 @Override public void onRevoke(){shutdown(true);stopSelf();super.onRevoke();}
 /**
  * The preference is kept here, so HorizonDnsUi.restore can start the same provider again later.
  */
 @Override public void onDestroy(){shutdown(false);super.onDestroy();}

 private final class Session extends Thread{
  final ParcelFileDescriptor tun;final FileInputStream in;final FileOutputStream out;final String[]dns;final AtomicBoolean running=new AtomicBoolean(true);
  /**
   * With 4 threads busy and 64 queued, AbortPolicy throws RejectedExecutionException. The read
   * loop answers that query with SERVFAIL at once and does not drop it.
   */
  final ThreadPoolExecutor pool=new ThreadPoolExecutor(2,4,30,TimeUnit.SECONDS,new ArrayBlockingQueue<>(64),new ThreadPoolExecutor.AbortPolicy());
  Session(ParcelFileDescriptor descriptor,String[]servers)throws IOException{super("HorizonDnsTun");tun=descriptor;dns=servers;in=new FileInputStream(tun.getFileDescriptor());out=new FileOutputStream(tun.getFileDescriptor());}
  /**
   * shutdownNow interrupts running resolutions, and closing the descriptor makes a pending poll
   * report an error or hang-up.
   */
  public void close(){running.set(false);pool.shutdownNow();try{tun.close();}catch(IOException ignored){}interrupt();}
  @Override public void run(){
   try{
    StructPollfd[]fds={new StructPollfd()};fds[0].fd=tun.getFileDescriptor();fds[0].events=(short)OsConstants.POLLIN;byte[]buffer=new byte[32767];
    while(running.get()){
     // The 500 ms timeout makes the loop check running at least twice a second, even when no
     // packets arrive.
     int ready=Os.poll(fds,500);if(ready<=0)continue;if(!running.get())break;
     if((fds[0].revents&(OsConstants.POLLERR|OsConstants.POLLHUP|OsConstants.POLLNVAL))!=0)throw new IOException("VPN encerrada");
     // buffer is reused by the next read while a worker still needs the request, so the packet is
     // copied. The worker needs it for the addresses and source port of the reply.
     int n=in.read(buffer);if(n<=0)continue;byte[]query=HorizonDnsPacket.query(buffer,n);if(query==null)continue;byte[]packet=Arrays.copyOf(buffer,n);
     // protect routes each resolver socket outside the tunnel, so queries to the public DNS
     // servers do not come back into this loop. A transport failure becomes a SERVFAIL answer.
     try{pool.execute(new Runnable(){@Override public void run(){byte[]answer;try{answer=new HorizonDnsTransport(new HorizonDnsTransport.Protector(){
      @Override public boolean udp(DatagramSocket socket){return protect(socket);}
      @Override public boolean tcp(Socket socket){return protect(socket);}
     }).resolve(query,dns);}catch(IOException e){answer=HorizonDnsPacket.failure(query);}if(!running.get())return;
     // Writes to out are synchronized because the loop and several workers write reply packets.
     // running is checked again inside the lock so nothing is written after close.
     try{byte[]response=HorizonDnsPacket.response(packet,answer);synchronized(out){if(running.get())out.write(response);}}catch(IOException|IllegalArgumentException ignored){}}});}
     catch(RejectedExecutionException saturated){synchronized(out){out.write(HorizonDnsPacket.response(packet,HorizonDnsPacket.failure(query)));}}
    }
   }catch(Exception e){if(running.get())main.post(new Runnable(){@Override public void run(){if(current==Session.this){shutdown(true);Toast.makeText(HorizonDnsService.this,"VPN / DNS foi interrompido. Você pode ativá-lo novamente nas configurações.",Toast.LENGTH_LONG).show();stopSelf();}}});}
   finally{close();}
  }
 }
}
