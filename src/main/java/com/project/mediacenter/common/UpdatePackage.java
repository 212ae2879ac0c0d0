/*
 * Checks a remote XML document for a version code newer than the installed app's, asks the user,
 * downloads the package, verifies it and hands it to the system installer. startUpdate shows a
 * spinner and starts WorkerUpdateCheck, which runs checkUpdate off the UI thread. It then posts
 * back through runOnUiThread to show either the yes/no prompt or a toast. Choosing yes calls
 * downloadFile, which streams the package on another thread into Common.packageFilePath() and
 * reports progress to the shared mProgressDialog. After the stream ends, it checks the file with
 * matchesInstalledPackage before starting the ACTION_VIEW install intent.
 */
package com.project.mediacenter.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Proxy;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.project.mediacenter.MyApp;
import com.project.mediacenter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdatePackage {
	public static String TAG = "MediaCenter";
	/**
	 * Set by checkUpdate from the XML: the version text is compared there, and the package URL is
	 * used later by downloadFile.
	 */
	private String mVersionFromUrl;
	private String mNewPackageUrl;
	private Activity mContentActivity;
	private WorkerUpdateCheck mWorkerUpdate;
	private ProgressDialog mProgressDialog;
	public UpdatePackage(Activity parentActivity) {
		mContentActivity = parentActivity;
	}
	
	/**
	 * Shows a plain alert whose OK button only closes it.
	 */
	public void showMsg(String msg) {
		new AlertDialog.Builder(mContentActivity)
		.setTitle(Common.getString(R.string.dialog_alert_title))
		.setMessage(msg)
		.setPositiveButton(Common.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {}}).
					show();
	}
	
	/**
	 * Dismisses any earlier dialog first so the field never loses track of one still showing; the
	 * new dialog is indeterminate and cannot be cancelled.
	 */
	private void showProgressDialog(String sMsg) {
		dismissProgressDialog();
		mProgressDialog = ProgressDialog
				.show(mContentActivity, Common.getString(R.string.dialog_alert_title),
						sMsg, true, false);
	}
	
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Returns true only when the archive parses, names the same package as this app, and its set
	 * of signatures equals the installed app's set (order ignored through HashSet). Any exception
	 * gives false.
	 */
	private boolean matchesInstalledPackage(String filename) {
		try {
			PackageManager pm = mContentActivity.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(filename, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !mContentActivity.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(mContentActivity.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& new HashSet<Signature>(Arrays.asList(installed.signatures))
							.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns true only when the version text, trimmed, parses as an integer greater than the
	 * installed versionCode. For example, " 12 " against 11 gives true, while 11 or "abc" gives
	 * false. It does network I/O, so it runs on the worker thread.
	 */
	private boolean checkUpdate(){
		int curVersion = 0;
		PackageInfo pInfo;
		InputStream is = null;
		try {
			pInfo = mContentActivity.getPackageManager().getPackageInfo(mContentActivity.getPackageName(), 0);
			curVersion = pInfo.versionCode;

			is = Common.getContentStream("http://update-server.example/down/update.xml");
			if(is!=null){
				DocumentBuilderFactory factory  = DocumentBuilderFactory.newInstance();
				// refuse DTDs and entity expansion in the downloaded document
				try {
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// the parser may not support this feature
				}
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder=factory.newDocumentBuilder();
				Document dom = builder.parse(is);
				Element root=dom.getDocumentElement();
				// getElementsByTagName returns only descendants, so the document element itself is
				// never matched even if it is named "root".
				NodeList items=root.getElementsByTagName("root");
				for(int i=0; i<items.getLength(); i++){
					Element personNode =(Element)items.item(i);
					NodeList childsNodes=personNode.getChildNodes();
					for(int j=0; j<childsNodes.getLength(); j++){
						Node node=(Node)childsNodes.item(j);
						if(node.getNodeType()==Node.ELEMENT_NODE){
							String nodeName=node.getNodeName();
							// An empty element has a null first child, which throws here; the
							// outer catch then makes the check return false.
							String value=((Element)node).getFirstChild().getNodeValue();
							// Each matching element overwrites the field, so the last occurrence
							// wins.
							if(nodeName.equals("packageurl")){
								mNewPackageUrl = value;
								Log.d("TAG", "package url is ->"+mNewPackageUrl);
							}else if(nodeName.equals("version")){
								mVersionFromUrl=value;
								Log.d("TAG", "version is ->"+mVersionFromUrl);
							}
						}
					}
				}
				is.close();
			}
		} catch (Exception e) {
			Log.e("TAG", "two-> "+e.toString());
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		// A null version (no version element found) counts as no update.
		if (null != mVersionFromUrl) {
			try {
				return Integer.valueOf(mVersionFromUrl.trim()).intValue() > curVersion;
			} catch (NumberFormatException e) {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Called from the dialog's click handler on the UI thread. It builds the horizontal progress
	 * dialog there before starting the download thread.
	 */
	private void downloadFile() {
		dismissProgressDialog();
		mProgressDialog = new ProgressDialog(mContentActivity);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setTitle(Common
				.getString(R.string.msg_downloading_update_package));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(false);
		// The maximum stays 0 until the response's content length is known.
		mProgressDialog.setMax(0);
		mProgressDialog.setProgress(0);
		mProgressDialog.show();
		new Thread() {
			public void run() {
				boolean success = false;
				HttpParams parms = new BasicHttpParams();
				// Both connecting and each read give up after 7000 ms.
				HttpConnectionParams.setConnectionTimeout(parms, 7000);
				HttpConnectionParams.setSoTimeout(parms, 7000);
				final HttpClient client = new DefaultHttpClient(parms);
				// Routes through the system default proxy when one is configured.
				if(Proxy.getDefaultHost() != null){
			        HttpHost proxyHost = new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort());
			        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
				}
				final HttpGet get = new HttpGet(mNewPackageUrl);
				FileOutputStream fos = null;
				try {
					HttpResponse response = client.execute(get);
					int statusCode = response.getStatusLine().getStatusCode();
					if (HttpStatus.SC_OK == statusCode) {
						final HttpEntity entity = response.getEntity();
						// getContentLength is -1 when the server sends no length; it is cast to
						// int for setMax.
						final long downloadedSize = entity.getContentLength();						

						// Dialog updates are posted to the UI thread because this code runs on the
						// download thread.
						mContentActivity.runOnUiThread(new Runnable() {public void run() {
							if (null != mProgressDialog)
								mProgressDialog.setMax((int)downloadedSize);
						}
						});

						final InputStream is = entity.getContent();
						if (is != null) {
							String filename = Common.packageFilePath();
							// With no destination path, it shows the failure toast and returns;
							// the finally block still closes the connection.
							if (filename == null) {						
								mContentActivity.runOnUiThread(
										new Runnable() {public void run() {
											dismissProgressDialog();
											Toast
											.makeText(mContentActivity,
													Common
													.getString(R.string.msg_downloaded_update_package_failed),
													Toast.LENGTH_LONG).show();
			
										}
								});
								return;
							}
							File file = new File(filename);
							// Removes any earlier download so the new file starts empty.
							if (file.exists()) {
								file.delete();
							}
							file.createNewFile();
							fos = new FileOutputStream(file);
							byte[] buf = new byte[4096];
							int ch = -1;
							long count = 0;
							while ((ch = is.read(buf)) != -1) {
								fos.write(buf, 0, ch);
								count += ch;
								// A final copy of the running total is needed by the Runnable; for
								// example, after two full 4096-byte reads it is 8192.
								final long progressL = count;
								mContentActivity.runOnUiThread(new Runnable() {public void run() {
									if (null != mProgressDialog) {
										mProgressDialog.setProgress((int)progressL);
									}
								}
								});
							}
						}
						if (fos != null) {
							fos.flush();
							fos.close();
						}
						success = true;
					}
				} catch (Exception e) {
					Log.d("TAG", "Exception ->" +e.toString());
				}finally{
					// Releases the file and the connection on every path, including after an exception.
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
					get.abort();
					client.getConnectionManager().shutdown();
				}
				// Verification runs after the connection is released. A missing path or a file
				// that fails the signature check is deleted and the download counts as failed.
				if (success) {
					String downloaded = Common.packageFilePath();
					if (downloaded == null || !matchesInstalledPackage(downloaded)) {
						if (downloaded != null) {
							new File(downloaded).delete();
						}
						success = false;
					}
				}
				if (success) {
					// Launches the installer with the package MIME type on the downloaded file.
					mContentActivity.runOnUiThread(new Runnable() {public void run() {
						dismissProgressDialog();
						String filename = Common.packageFilePath();
						if (filename != null) {
							Intent intent = new Intent(
									Intent.ACTION_VIEW);
							intent
									.setDataAndType(Uri
											.fromFile(new File(filename)),
											"application/vnd.android.package-archive");
							mContentActivity.
									startActivity(intent);
						}
					}
					});
				} else {
					mContentActivity.runOnUiThread(new Runnable() {public void run() {
						dismissProgressDialog();
						Toast
								.makeText(mContentActivity,
										Common
												.getString(R.string.msg_downloaded_update_package_failed),
										Toast.LENGTH_LONG).show();

					}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Yes starts downloadFile; No just closes the prompt.
	 */
	private void updateAlertDialog(){
		new AlertDialog.Builder(mContentActivity)
				.setTitle(Common.getString(R.string.dialog_alert_title))
				.setMessage(Common.getString(R.string.msg_detect_new_version))
				.setPositiveButton(Common.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								downloadFile();
							}
						})
				.setNeutralButton(Common.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {							
							}
						}).show();

	}

	/**
	 * Without an activity there is nothing to show dialogs on, so the app is forced to exit.
	 */
	public void startUpdate(){
		if (mContentActivity != null) {
			showProgressDialog(Common.getString(R.string.msg_checking_udpate));
			mWorkerUpdate = new WorkerUpdateCheck();
			mWorkerUpdate.start();
		} else {
			MyApp.forceExit();
		}
	}

	private class WorkerUpdateCheck extends Thread {
		public void run() {
			try {
				// Waits 10 ms before the network check; an interrupt only ends the wait early.
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}

			if (checkUpdate()) {
				mContentActivity.runOnUiThread(
					new Runnable() {public void run() {
						// On the UI thread, it drops the worker reference, then replaces the
						// spinner with the yes/no prompt.
						if (null != mWorkerUpdate) {
							if (mWorkerUpdate.isAlive()) {
								mWorkerUpdate.interrupt();
							}
							mWorkerUpdate = null;
						}
						dismissProgressDialog();
						updateAlertDialog();
					}
					});
			} else {
				// The "already newest" toast appears only while the spinner exists. A network or
				// parse failure also returns false, so it shows the same toast.
				if (mProgressDialog != null) {
					mContentActivity.runOnUiThread(
					new Runnable() {public void run() {
						if (null != mWorkerUpdate) {
							if (mWorkerUpdate.isAlive()) {
								mWorkerUpdate.interrupt();
							}
							mWorkerUpdate = null;
						}
						dismissProgressDialog();
						Toast
								.makeText(
										mContentActivity,
										Common
												.getString(R.string.newest_version_current),
										Toast.LENGTH_LONG)
								.show();
					}
					});
				}
			}
		}
	}

}
