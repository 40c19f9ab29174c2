/*
 * Shows the app's one-time dialogs (information, changelog and data-collection request) over a
 * preference screen and records each answer in that screen's shared preferences so the matching
 * shouldShow method can later decide whether to show it again. The constructor must get a non-null
 * activity because every dialog and every preference key is resolved through it. The
 * data-collection dialog, when accepted, copies the package behind the "settings" content provider
 * to external storage, computes its MD5 sum, and opens a mail chooser with device and build
 * details and the copy attached.
 */
package org.calrifen.flip4silence;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.List;

public class SharedDialogs
{
	private PreferenceActivity PrefAct = null;
	private SharedPreferences Prefs = null;
	/**
	 * Installed version code. It stays 0 if the package lookup fails, and then the changelog check
	 * is always false, because only 0 or this value is ever stored.
	 */
	private int CurrentVersion = 0;
	
	public SharedDialogs(PreferenceActivity pa) throws NullPointerException
	{
		if(pa == null)
		{
			throw new NullPointerException("pa can't be null!");
		}
		
		PrefAct = pa;
		// Preferences come from the activity's own preference manager, so these flags live in the
		// same store as the screen's settings.
		Prefs = pa.getPreferenceManager().getSharedPreferences();
		
		try
		{
			CurrentVersion = pa.getPackageManager().getPackageInfo(pa.getPackageName(), 0).versionCode;
		}
		 catch(PackageManager.NameNotFoundException e)
		 {
			Log.i("debug", "d");
		 }
	}
		
	public boolean shouldShowInformationDialog()
	{		
		// Only a stored true hides the dialog. A missing key or a stored false (from answering
		// "no") shows it again.
		return !Prefs.getBoolean(PrefAct.getString(R.string.info_shown), false);
	}
	
	public boolean shouldShowDatamineDialog()
	{		
		return !Prefs.getBoolean(PrefAct.getString(R.string.datamine_key), false);
	}
	
	public boolean shouldShowChangelogDialog()
	{		
		
		// Example: installed version 5 and stored 0 gives true. After "yes" stores 5 this turns
		// false until a newer version code is installed. "No" stores 0, so the dialog comes back
		// on the next check.
		return (CurrentVersion > Prefs.getInt(PrefAct.getString(R.string.last_shown_changelog), 0));
	}
	
	public void showInformationDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(PrefAct);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.info_title);
		builder.setMessage(R.string.info_message);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{				
				setInformationShow(true);
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{				
				setInformationShow(false);
			}
		});
		// The dialog cannot be cancelled, so it only closes through one of the two buttons, and
		// each of them writes the flag.
		builder.setCancelable(false);
		builder.create().show();		
	}
	
	private void setInformationShow(boolean seen)
	{
		Prefs.edit().putBoolean(PrefAct.getString(R.string.info_shown), seen).commit();
	}
	
	public void showChangelogDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(PrefAct);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.changelog_title);
		builder.setMessage(R.string.changelog_message);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{				
				setLastChangelogSeen(CurrentVersion);
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{				
				// Resetting to 0 keeps the changelog pending for any installed version above 0.
				setLastChangelogSeen(0);
			}
		});
		builder.setCancelable(false);
		builder.create().show();		
	}
	
	private void setLastChangelogSeen(int version)
	{
		Prefs.edit().putInt(PrefAct.getString(R.string.last_shown_changelog), version).commit();
	}
	
	public void showDataMineDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(PrefAct);
		builder.setIcon(android.R.drawable.ic_dialog_email);
		builder.setTitle(R.string.datamine_popup_title);
		builder.setMessage(R.string.datamine_popup_message);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The flag is set before the copy, so the request is not shown again even if the
				// copy or the mail fails.
				Prefs.edit().putBoolean(PrefAct.getString(R.string.datamine_key), true).commit();
				// The loop takes the first provider whose authority is exactly "settings" and
				// keeps its process name and package path. If none matches, both stay empty.
				List<ProviderInfo> infolist = PrefAct.getPackageManager().queryContentProviders(null, 0, 0);
				String processname = "";
				String filepath = "";
				String md5sum = "";
				String copypath = "";
				String dirpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Flip4Silence/";
				if(infolist != null)
				{
					for(ProviderInfo info : infolist)
					{
						if(info.authority.equals("settings"))
						{
							processname = info.processName;
							filepath = info.applicationInfo.sourceDir;
							break;
						}
					}
					
					FileInputStream r = null;
					FileOutputStream w = null;
					try
					{
						// copy the settings provider package to external storage while computing its MD5 sum
						new File(dirpath).mkdir();
						// The copy keeps the source file's last path segment, e.g. "/a/b/c.apk"
						// becomes dirpath + "c.apk".
						copypath = dirpath + Uri.parse(filepath).getLastPathSegment();
						
						int len = 0;
						byte[] buf = new byte[128];
						MessageDigest md = MessageDigest.getInstance("MD5");
						
						r = new FileInputStream(filepath);
						w = new FileOutputStream(copypath);
						// The first pass hashes and writes zero bytes. Each later pass handles the
						// chunk read before it, and a read of -1 ends the loop before that value
						// reaches update or write.
						do
						{
							md.update(buf, 0, len);
							w.write(buf, 0, len);
							len = r.read(buf);
						}
						while(len > -1);
						
						byte[] messageDigest = md.digest();
				        StringBuffer hexString = new StringBuffer();
				        for (int i=0; i<messageDigest.length; i++)
				        {
				            // Each byte becomes two hex digits. For example, 0x0A masks to 10,
				            // which is below 16, so "0" is added and then "a", giving "0a".
				            if((0xFF & messageDigest[i]) < 0x10)
				                hexString.append('0');
				            hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
				        }
				        md5sum = hexString.toString();
					}
					catch (Exception e)
					{
						
					}
					finally
					{
						// Closed here so a failed read or write leaves no stream open.
						try
						{
							if(r != null) r.close();
							if(w != null) w.close();
						}
						catch (IOException e)
						{
							
						}
					}
				}
				
				// The mail body is plain text: a fixed "Manual Information" block the user is
				// meant to edit, then Build fields and the provider details found above.
				String message = "Please don't forget to provide the manual information and thank you for your efford!\n\n";
				
				message += " *** Manual Information:\n";
				message += "Contact back: no\n";					
				message += "Rooted: no\n";
				message += "\n";
				
				message += "*** Device Information: \n";
				message += "Device: \"" + Build.DEVICE + "\"\n";
				message += "Model: \"" + Build.MODEL + "\"\n";
				message += "Product: \"" + Build.PRODUCT + "\"\n";
				message += "Type: \"" + Build.TYPE + "\"\n";
				message += "Manufacturer: \"" + Build.MANUFACTURER + "\"\n";
				message += "Fingerprint: \"" + Build.FINGERPRINT + "\"\n";
				
				message += "\n";
				
				message += "*** Build Information: \n";
				message += "Codename: \"" + Build.VERSION.CODENAME + "\"\n";
				message += "Incremental: \"" + Build.VERSION.INCREMENTAL + "\"\n";
				message += "Release: \"" + Build.VERSION.RELEASE + "\"\n";
				message += "SDK: \"" + Build.VERSION.SDK_INT + "\"\n";
				
				message += "\n";
				
				message += "*** SettingsProvider Information\n";
				
				message += "ProcessName: \"" + processname + "\"\n";
				message += "SourceDir: \"" + filepath + "\"\n";
				message += "MD5sum: \"" + md5sum + "\"\n";
				
				Intent mail = new Intent(Intent.ACTION_SEND);
				mail.setType("application/octet-stream");
				
				mail.putExtra(Intent.EXTRA_EMAIL, new String[]{"datamine@mail.example"});
				mail.putExtra(Intent.EXTRA_SUBJECT, "Help improving Flip4Silence!");	
				mail.putExtra(Intent.EXTRA_TEXT, message);					
				// The attachment is the local copy path as a file URI, so the receiving mail app
				// reads the file from external storage.
				mail.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + copypath));						
				
				PrefAct.startActivity(Intent.createChooser(mail, "Send mail via..."));
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// "No" also sets the flag, so the request is shown once whichever button is
				// pressed.
				Prefs.edit().putBoolean(PrefAct.getString(R.string.datamine_key), true).commit();
			}
		});
		builder.setCancelable(false);
		builder.create().show();
	}
}
