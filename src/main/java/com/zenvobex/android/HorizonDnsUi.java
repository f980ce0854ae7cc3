/*
 * Shows a single-choice dialog of DNS providers and starts or stops HorizonDnsService to match.
 * When the VPN still needs user consent, the choice is kept in the "pending" preference until the
 * host activity passes the consent result to result. restore starts the saved provider again, but
 * only when consent already exists, so it never opens the system dialog.
 */
package com.zenvobex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.VpnService;
import android.os.Build;
import android.widget.Toast;

/** Compact Portuguese picker for the VPN / DNS feature. */
public final class HorizonDnsUi implements Runnable{
 public static final int REQUEST=17627;final Activity activity;public HorizonDnsUi(Activity a){activity=a;}
 @Override public void run(){
  final String[]keys={"google","cloudflare","opendns","off"};String active=HorizonDnsService.active;
  // keys and labels share indexes. Any active value not in keys selects index 3, the off entry.
  int selected=3;for(int i=0;i<keys.length;i++)if(keys[i].equals(active))selected=i;
  final String[]labels={"Google DNS — 8.8.8.8 / 8.8.4.4","Cloudflare DNS — 1.1.1.1 / 1.0.0.1","OpenDNS — 208.67.222.222","Desativar DNS"};
  AlertDialog d=new AlertDialog.Builder(activity,android.R.style.Theme_Material_Dialog_Alert).setTitle("VPN / DNS").setSingleChoiceItems(labels,selected,new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface di,int which){di.dismiss();choose(activity,keys[which]);}}).setNegativeButton("Voltar",null).create();d.show();if(d.getWindow()!=null)d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.rgb(18,26,40)));
 }
 static void choose(Activity a,String choice){
  // active is reset at once, so a dialog opened right after shows off even before the service is
  // destroyed.
  if("off".equals(choice)){a.getSharedPreferences(HorizonDnsService.PREFS,Activity.MODE_PRIVATE).edit().putString("provider","off").remove("pending").apply();a.stopService(new Intent(a,HorizonDnsService.class));HorizonDnsService.active="off";Toast.makeText(a,"VPN / DNS desativado.",Toast.LENGTH_SHORT).show();return;}
  // startActivityForResult returns through the host activity, which must pass the request code to
  // result for the pending choice to be started.
  try{Intent prepared=VpnService.prepare(a);if(prepared!=null){a.getSharedPreferences(HorizonDnsService.PREFS,Activity.MODE_PRIVATE).edit().putString("pending",choice).apply();a.startActivityForResult(prepared,REQUEST);}else start(a,choice);}
  catch(Exception e){Toast.makeText(a,"Não foi possível ativar a VPN / DNS neste aparelho.",Toast.LENGTH_LONG).show();}
 }
 static void start(Activity a,String choice){Intent service=new Intent(a,HorizonDnsService.class).putExtra("provider",choice);if(Build.VERSION.SDK_INT>=26)a.startForegroundService(service);else a.startService(service);}
 /**
  * Returns false for any other request code, so the caller can handle it. A missing pending value
  * reads as off, and then even RESULT_OK shows the cancelled message.
  */
 public static boolean result(Activity a,int request,int result){if(request!=REQUEST)return false;SharedPreferences prefs=a.getSharedPreferences(HorizonDnsService.PREFS,Activity.MODE_PRIVATE);String choice=prefs.getString("pending","off");prefs.edit().remove("pending").apply();if(result==Activity.RESULT_OK&&!"off".equals(choice))try{start(a,choice);}catch(Exception e){Toast.makeText(a,"Não foi possível ativar a VPN / DNS.",Toast.LENGTH_LONG).show();}else Toast.makeText(a,"VPN / DNS não foi ativado. Autorização cancelada.",Toast.LENGTH_SHORT).show();return true;}
 /**
  * Does nothing when the saved choice is off or a provider is already active. If consent was
  * withdrawn, prepare returns an intent and nothing is started.
  */
 public static void restore(Activity a){String choice=a.getSharedPreferences(HorizonDnsService.PREFS,Activity.MODE_PRIVATE).getString("provider","off");if("off".equals(choice)||!"off".equals(HorizonDnsService.active))return;try{if(VpnService.prepare(a)==null)start(a,choice);}catch(Exception ignored){}}
}
