/*
 * Full-screen photo pager that shows the photos in the shared AppState list and acts on the shown
 * photo from the action bar. It starts at the index from the intent or from saved state. Every
 * resume goes through checkLockAndShow, which either starts the pattern-lock screen or rebuilds
 * the pager. onPause, onBackPressed and onActivityResult set the shared lockEnabled and skipLock
 * flags that decide which of the two happens. The open, email and share actions start
 * HttpRequestTask requests whose results all come back through onResponse, matched by the request
 * tag. Those results rely on the selectedItem, sharePath and shareUrl values stored when the
 * request began.
 */
package com.talbebex.android;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.talbebex.android.AccountValidator.AccountCallback;
import com.talbebex.android.Types.RecordList;
import com.talbebex.android.Types.DialogMode;
import com.talbebex.android.Types.HttpMethod;
import com.talbebex.android.Types.BrowseMode;
import com.talbebex.android.Types.Record;
import com.talbebex.android.Types.WebshareLevel;
import com.talbebex.android.BitrateDialog.OptionsListener;
import com.talbebex.android.HttpRequestTask.ResponseListener;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;

import org.xmlpull.v1.XmlPullParserException;

public class PhotoViewerActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, ResponseListener, AccountCallback,OptionsListener
{
	private ViewPager pager;
	private PhotoPagerAdapter pagerAdapter;
	private ProgressDialog progressDialog;
	private int viewMode, initialIndex;
	/**
	 * Holds only the latest request; each new download, share or logo request replaces it.
	 */
	private HttpRequestTask serverRequest;
	MenuItem pageInfoItem;
	/**
	 * The record the last download was started for; onResponse clones it when the file arrives, so
	 * it must still be that record by then.
	 */
	Record selectedItem;
	String shareUrl, sharePath;
	/**
	 * currentIndex is the page showPager opens at, and currentPosition is the page saved across
	 * recreation; updatePageInfo sets both to the selected page.
	 */
	public int currentIndex;
	int pageCount;
	private int currentPosition;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Installs the shared cookie manager as the process-wide default, so connections that use
		// the default cookie handler share its cookies.
		CookieHandler.setDefault(SharedCookies.getInstance().cookieManager);
		viewMode=1;
		// Window features must be requested before any content is added, so this runs before
		// super.onCreate; the overlay lets the photo show behind the action bar.
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		
		this.getActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_bg));
		
		// Removing icon and title from the actionbar.
		this.getActionBar().setDisplayShowTitleEnabled(false);
		this.getActionBar().setDisplayShowHomeEnabled(false);
		this.getActionBar().setDisplayHomeAsUpEnabled(false);
			
		// After recreation, the saved page takes precedence over the intent's start index.
		if (savedInstanceState != null)
		{
		    // Restore value of members from saved state
			currentPosition=savedInstanceState.getInt("CURRENT_PHOTO_NO");
			currentIndex=currentPosition;
		} 
		else
		{
			currentIndex=getIntent().getExtras().getInt("startindex");
		}
		this.initialIndex=currentIndex;
		
		// Cleared so that the first onResume after opening shows the pager without asking for the
		// pattern; onPause arms the lock again.
		AppState.getInstance().lockEnabled=false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	    // Stored under the key that onCreate reads back.
	    outState.putInt("CURRENT_PHOTO_NO", currentPosition);
	}
	
	private void checkLockAndShow()
	{
		if(AppState.getInstance().lockEnabled==true)
		{
			// The lock settings come from a private preferences file read through
			// SecurePreferences; when no flag is stored, the screen is treated as unlocked.
			SharedPreferences storedPrefs = this.getSharedPreferences("WEfewetg", Context.MODE_PRIVATE);
			SharedPreferences settingsPreferences= new SecurePreferences(this, storedPrefs);
			
			boolean isLocked = settingsPreferences.getBoolean("IS_LOCKED", false);
			if(isLocked)
			{
				// Set so that the onPause caused by opening the pattern screen clears lockEnabled
				// instead of arming it. When that screen returns with the right pattern, onResume
				// shows the pager rather than asking again.
				AppState.getInstance().skipLock = true;
				String lockPattern = settingsPreferences.getString("LOCK_PATTERN", "");
				Intent intent = new Intent(this, LockPatternActivity.class);
				intent.putExtra(LockPatternActivity._Mode,LockPatternActivity.LPMode.ComparePattern);
				intent.putExtra(LockPatternActivity._Pattern,lockPattern);
				// Request code 0 is what onActivityResult checks to re-arm the lock after a wrong
				// or cancelled pattern.
				startActivityForResult(intent, 0);
				
			}
			else
			{
				showPager();
			}
		}
		else//if lock is disabled directly show the pager.
		{
			showPager();
		}	
	}
	
	private void showPager()
	{
		// Runs on every resume, so the layout and adapter are rebuilt each time and the pager
		// reopens at currentIndex.
		setContentView(R.layout.photo_viewer_activity_pager);
		
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager(), this);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		
		// pageCount is a snapshot of the list size taken at this resume.
		pageCount = AppState.getInstance().photos.size();
		pager.setCurrentItem(currentIndex);
		
		
		loadCustomLogo();//Try to load the custom picture
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		checkLockAndShow();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// onActivityResult runs before onResume, so a flag set here is already in place when
		// checkLockAndShow runs.
		super.onActivityResult(requestCode, resultCode, data);
		// Without the right pattern the lock is asked for again on the following resume.
		if(requestCode == 0 && resultCode != RESULT_OK)
			AppState.getInstance().lockEnabled = true;
	}

	@Override
	public void onPause()
	{
		//Logic to determine if the new photoviewer activity skip showing the lockpattern
		if(AppState.getInstance().skipLock)
		{
			// The pause caused by the pattern screen or by leaving with back uses up the one-shot
			// skipLock, so the next pause arms the lock again.
			AppState.getInstance().lockEnabled=false;	
			AppState.getInstance().skipLock=false;
		}
		else
		{
			// Any other pause, such as leaving the app, makes the next resume ask for the pattern
			// if the lock is on.
			AppState.getInstance().lockEnabled=true;	
		}
		
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		// Local mode and server mode use different menu resources, so a findItem below can return
		// null, and each lookup is checked.
		if(AppState.getInstance().localMode==true)
		{
			inflater.inflate(R.menu.photo_viewer_activity_local_menu, menu);
		}
		else
		{
			inflater.inflate(R.menu.photo_viewer_activity_menu, menu);
		}	
		
		//Hide/Show buttons based on settings
		if(AppState.getInstance().shareHidden)
		{		
			MenuItem shareItem = menu.findItem(R.id.share_photo);
			if (shareItem != null)
			{
				shareItem.setVisible(false);					
			}
		}
		else
		{
			MenuItem shareItem = menu.findItem(R.id.share_photo);
			if (shareItem != null)
			{
				shareItem.setVisible(true);					
			}
		}
		
		// The email item follows the same shareHidden flag as the share item.
		if(AppState.getInstance().shareHidden)
		{		
			MenuItem shareItem = menu.findItem(R.id.email_photo);
			if (shareItem != null)
			{
				shareItem.setVisible(false);					
			}
		}
		else
		{
			MenuItem shareItem = menu.findItem(R.id.email_photo);
			if (shareItem != null)
			{
				shareItem.setVisible(true);					
			}
		}
		
		if(AppState.getInstance().downloadHidden)
		{		
			MenuItem shareItem = menu.findItem(R.id.download_photo);
			if (shareItem != null)
			{
				shareItem.setVisible(false);					
			}
		}
		else
		{
			MenuItem shareItem = menu.findItem(R.id.download_photo);
			if (shareItem != null)
			{
				shareItem.setVisible(true);					
			}
		}
		
		if(AppState.getInstance().hideOpenWith)
		{		
			MenuItem shareItem = menu.findItem(R.id.open_with_photo);
			if (shareItem != null)
			{
				shareItem.setVisible(false);					
			}
		}
		else
		{
			MenuItem shareItem = menu.findItem(R.id.open_with_photo);
			if (shareItem != null)
			{
				shareItem.setVisible(true);					
			}
		}
		
		
		// Kept so that updatePageInfo, which also runs on page changes, can rewrite the counter
		// once the menu exists.
		pageInfoItem=menu.findItem(R.id.photo_page_info);
		this.getActionBar().setDisplayShowTitleEnabled(true);
		
		//Programmatically update the font of title bar.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView title = (TextView) this.getWindow().findViewById(actionBarTitleId);
		if (title != null)
		{
		    AppUtils.applyRobotoFont(this, title, false);
		}
		
		// Fills in the counter and title for the page the pager opened at, since no page change
		// fires for that page.
		updatePageInfo(currentIndex);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		// Each action works on the photo at the pager's current item, indexed into the same
		// AppState list the adapter shows; every branch returns false.
		int id = item.getItemId();
		if (id == R.id.share_photo)
		{
			startShare(AppState.getInstance().photos.get(pager.getCurrentItem()).get("path"));
			return false;
		}
		else if (id == R.id.email_photo)
		{
			downloadAndEmail(AppState.getInstance().photos.get(pager.getCurrentItem()));
			return false;
		}
		else if (id == R.id.download_photo)
		{
			downloadFile(AppState.getInstance().photos.get(pager.getCurrentItem()));
			return false;
		}
		else if (id == R.id.open_with_photo)
		{
			downloadAndOpen(AppState.getInstance().photos.get(pager.getCurrentItem()));
			return false;
		}
		else if (id == android.R.id.home)
		{
			super.onBackPressed();
			return false;
		}
		
		return false;
	}
	
	@Override
	public void onBackPressed()
	{
		// Skips arming the lock on the pause caused by leaving, so the shared lockEnabled flag
		// stays cleared for the screen the user returns to.
		AppState.getInstance().skipLock = true;
		super.onBackPressed();
	}
	
	
	//Transfer Status
	private void showStatusDialog()
	{
		TransferStatusDialog dialog=new TransferStatusDialog();
		dialog.show(getFragmentManager(), "ShowStatus");
	}
	
	public void downloadFile(Record item)
	{
		// Queues the record for download and then shows the transfer status dialog.
		AppUtils.queueDownload(item);
		showStatusDialog();
	}
	
	public void downloadAndOpen(Record item)
	{
		// In local mode the record is opened as it is, with no download.
		if(AppState.getInstance().localMode)
		{
			AppUtils.openFile(item, this);
			return;
		}
		
		this.selectedItem=item;
		String progressText = this.getResources().getString(R.string.preparing_msg);
		
		System.out.println(selectedItem);
		long fileSize=0;
		// The size is checked only outside the PHOTOS view; in that view fileSize stays 0 and any
		// file passes.
		if (AppState.getInstance().serverActivity.currentView != BrowseMode.PHOTOS) {
			fileSize = Long.parseLong(selectedItem.get("fullsize"));
		}

		
		// 15*1024*1024 is 15,728,640 bytes, so a record with fullsize 20000000 gets the large-file
		// dialog and no download.
		if(fileSize>15*1024*1024)//Limit file download to 15 MB
		{
			AlertDialogFragment gDialog=new AlertDialogFragment(DialogMode.OK_CANCEL_MODE,null);
			gDialog.header=this.getResources().getString(R.string.large_file);
			gDialog.message=this.getResources().getString(R.string.large_file_msg);
			gDialog.show(this.getFragmentManager(), "LargeFileDialog");
			
			return;
		}
		
		// Indeterminate and not cancelable; onResponse dismisses it.
		progressDialog = ProgressDialog.show(this, "", progressText, true, false);
		// Path and name are percent-encoded separately, so characters such as & or spaces in them
		// cannot split the query.
		String url=AppState.getInstance().getActiveUrl()+"/core/downloadfile?filepath=" + Uri.encode(selectedItem.get("path")) + "&filename=" + Uri.encode(selectedItem.get("name"));
		serverRequest = new HttpRequestTask(url, HttpMethod.DOWNLOAD_FILE, this);
		
		//Download to a temporary location in the cache folder of the app first.
		File externalCacheDir=getApplicationContext().getExternalCacheDir();
		if(externalCacheDir==null)
		{
			externalCacheDir=getApplicationContext().getCacheDir();
		}
		
		if(!externalCacheDir.exists())
		{
		    externalCacheDir.mkdirs();
		}
		
		//add File name to folder path.
		String fileSavePath=cacheFilePath(externalCacheDir, selectedItem.get("name"));
		if(fileSavePath==null)
		{
			progressDialog.dismiss();
			AlertDialogFragment gDialog=new AlertDialogFragment(DialogMode.OK_CANCEL_MODE,null);
			gDialog.header=this.getResources().getString(R.string.error);
			gDialog.message=this.getResources().getString(R.string.failed_open_with);
			gDialog.show(this.getFragmentManager(), "DownloadAndOpenFailure");
			return;
		}
		serverRequest.downloadPath = fileSavePath;
		
		System.out.println("Saving "+selectedItem.get("name")+"--->"+serverRequest.downloadPath);
		
		// The tag routes the result to the open branch of onResponse.
		serverRequest.tag="DOWNLOAD_AND_OPEN_TAG";
		serverRequest.execute();
	}
	
	public void downloadAndEmail(Record item)
	{
		this.selectedItem = item;	
		if(!AppState.getInstance().localMode)
		{
			//Download the file and share using APP
			String progressText=this.getResources().getString(R.string.preparing_msg);
			//File limit check
			long fileSize=0;

			// Same size rule as in downloadAndOpen: the check is skipped in the PHOTOS view.
			if (AppState.getInstance().serverActivity.currentView != BrowseMode.PHOTOS) {
				fileSize = Long.parseLong(selectedItem.get("fullsize"));
			}

			if(fileSize>15*1024*1024)//Limit file download to 15 MB
			{
				AlertDialogFragment gDialog=new AlertDialogFragment(DialogMode.OK_CANCEL_MODE,null);
				gDialog.header=this.getResources().getString(R.string.large_file);
				gDialog.message=this.getResources().getString(R.string.large_file_msg);
				gDialog.show(this.getFragmentManager(), "LargeFileDialog");
				
				return;
			}
			
			progressDialog = ProgressDialog.show(this, "", progressText, true, false);
			
			String url=AppState.getInstance().getActiveUrl()+"/core/downloadfile?filepath=" + Uri.encode(selectedItem.get("path")) + "&filename=" + Uri.encode(selectedItem.get("name"));
			serverRequest = new HttpRequestTask(url, HttpMethod.DOWNLOAD_FILE, this);
		
			File externalCacheDir=getApplicationContext().getExternalCacheDir();
			if(externalCacheDir==null)
			{
				externalCacheDir=getApplicationContext().getCacheDir();
			}
			
			if(!externalCacheDir.exists())
			{
			    externalCacheDir.mkdirs();
			}
			
			//add File name to folder path.
			String fileSavePath=cacheFilePath(externalCacheDir, selectedItem.get("name"));
			if(fileSavePath==null)
			{
				progressDialog.dismiss();
				AlertDialogFragment gDialog=new AlertDialogFragment(DialogMode.OK_CANCEL_MODE,null);
				gDialog.header=this.getResources().getString(R.string.error);
				gDialog.message=this.getResources().getString(R.string.failed_email);
				gDialog.show(this.getFragmentManager(), "DownloadAndOpenFailure");
				return;
			}
			File downloadedFile=new File(fileSavePath);
			Uri tempUri = Uri.fromFile(downloadedFile);
			
			serverRequest.downloadPath = tempUri.getEncodedPath();
			System.out.println("Saving "+selectedItem.get("name")+"--->"+serverRequest.downloadPath);
			
			// Routes the result to the email branch of onResponse, which hands the cached copy to
			// AppUtils.shareFile.
			serverRequest.tag="DOWNLOAD_AND_EMAIL_TAG";
			serverRequest.execute();
		}
		else
		{
			//If local mode directly call share
			AppUtils.shareFile(item, this);
		}
	}
	
	void startShare(String path)
	{
		// Kept for onAccountValidated, which runs after the asynchronous login and posts this
		// path.
		this.sharePath = path;
		
		//First validate the device and then start the share
		AccountInfo dInfo=new AccountInfo(AppState.getInstance().activeDevice);
		AccountValidator validator=new AccountValidator(dInfo,this);
		// Ends in either onAccountValidated or onAccountRejected.
		validator.startLogin();
	}
	
	@Override
	public void onAccountValidated(AccountInfo accountInfo, AccountValidator validator)
	{
		String url=null;
		// The WEBSHARE level uses the webshare endpoint; any other level uses websharepro.
		if(validator.webShareState == WebshareLevel.WEBSHARE)
		{
			url=AppState.getInstance().getActiveUrl()+"/app/webshare/quickshare";
		}
		else
		{
			//Use websharepro
			url=AppState.getInstance().getActiveUrl()+"/app/websharepro/quickshare";
		}
		
		serverRequest = new HttpRequestTask(url, HttpMethod.POST, this);
		serverRequest.addPostParam("sharelocation", sharePath);
		serverRequest.tag="SHARE_ITEM_TAG";
		serverRequest.execute();
	}
	
			
	@Override
	public void onResponse(boolean success, HttpRequestTask request)
	{
		// Dispatches by tag; DOWNLOAD_CUSTOMLOGO_TAG has no branch, so a finished logo download
		// does nothing here.
		String tag=request.tag;
		
		if(success)
		{
			if (tag.equalsIgnoreCase("DOWNLOAD_AND_OPEN_TAG"))
			{
				if (progressDialog.isShowing())
                {
					progressDialog.dismiss();
                }
				
				// The clone gets the local cache path, so the record in the photo list keeps its
				// server path.
				Record itemToOpen=(Record)selectedItem.clone();
				itemToOpen.put("path", request.downloadPath);
				
				AppUtils.openFile(itemToOpen, this);
				
				
			} 
			else if (tag.equalsIgnoreCase("DOWNLOAD_AND_EMAIL_TAG"))
			{
				progressDialog.dismiss();
				
				Record itemToOpen=(Record)selectedItem.clone();
				itemToOpen.put("path", request.downloadPath);
				AppUtils.shareFile(itemToOpen, this);
			}
			else if (tag.equalsIgnoreCase("SHARE_ITEM_TAG"))
			{
				//Parse XML and get the share URL.
				XmlResponseParser shareParser = new XmlResponseParser();
				ByteArrayInputStream is=new ByteArrayInputStream(request.responseBuffer.toByteArray());
				try
				{
					// Takes shareurl from the first parsed share element; an XML or IO error is
					// only printed, and no dialog appears.
					shareParser.parse(is, "share");
					shareUrl=shareParser.result.get(0).get("shareurl");
					
					System.out.println("ServerActivity:Share URL = "+shareUrl);
					RecordList choiceList = new RecordList();
					
					Record option1Item = new Record();
					option1Item.put("name", this.getResources().getString(R.string.send_link));
					
					Record option2Item = new Record();
					option2Item.put("name", this.getResources().getString(R.string.copy_link));
					
					choiceList.add(option1Item);
					choiceList.add(option2Item);
					
					// The dialog is shown with the request tag, which onChoiceSelected matches to
					// recognise the share choice; position 0 is send and position 1 is copy.
					BitrateDialog choiceDialog = new BitrateDialog(this, choiceList, 0, getString(R.string.share_link_ready), getString(R.string.ok), getString(R.string.cancel));
					choiceDialog.show(this.getFragmentManager(), tag);
				}
				catch (XmlPullParserException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			// On failure, only the open and email downloads close the progress dialog and show an
			// error; a failed share request shows nothing.
			if (tag.equalsIgnoreCase("DOWNLOAD_AND_OPEN_TAG"))
			{
				progressDialog.dismiss();
				AlertDialogFragment gDialog=new AlertDialogFragment(DialogMode.OK_CANCEL_MODE,null);
				gDialog.header=this.getResources().getString(R.string.error);
				gDialog.message=this.getResources().getString(R.string.failed_open_with);
				gDialog.show(this.getFragmentManager(), "DownloadAndOpenFailure");
			}
			
			if (tag.equalsIgnoreCase("DOWNLOAD_AND_EMAIL_TAG"))
			{
				progressDialog.dismiss();
				AlertDialogFragment gDialog=new AlertDialogFragment(DialogMode.OK_CANCEL_MODE,null);
				gDialog.header=this.getResources().getString(R.string.error);
				gDialog.message=this.getResources().getString(R.string.failed_email);
				gDialog.show(this.getFragmentManager(), "DownloadAndOpenFailure");
			}
			
			
		}
			
	}

	@Override
	public void onAccountRejected(AccountInfo accountInfo, AccountValidator validator)
	{
		// Shown when account validation fails, in place of the share request.
		AlertDialogFragment gdlg = new AlertDialogFragment(DialogMode.OK_CANCEL_MODE,null);
		gdlg.header = this.getResources().getString(R.string.invalid_config);
		gdlg.message = this.getResources().getString(R.string.webshare_config);
		gdlg.show(this.getFragmentManager(), "InvalidConfigDialog");
	}
	
	@Override
	public void onChoiceSelected(BitrateDialog dialog)
	{
		// Only dialogs shown with the share tag are handled; other choices are ignored.
		if (dialog.getTag().equalsIgnoreCase("SHARE_ITEM_TAG"))
		{
			int selectedPos = dialog.spinner.getSelectedItemPosition();
			
			// Position 0 (send link) offers the link through a chooser as plain text with a
			// subject and message.
			if(selectedPos==0)
			{
				//Send the link
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				
				String subject = this.getResources().getString(R.string.share_avl_subject);
				
				String emailMsg = this.getResources().getString(R.string.share_avl_msg)+" "+shareUrl;
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				shareIntent.putExtra(Intent.EXTRA_TEXT, emailMsg);
				shareIntent.setType("text/plain");  
				startActivity(Intent.createChooser(shareIntent, "Send Share Link"));  
			}
			
			// Position 1 (copy link) puts the share URL on the clipboard.
			if(selectedPos==1)
			{
				//Copy to clipboard			
				ClipboardManager clipboard = (ClipboardManager)getSystemService(android.content.Context.CLIPBOARD_SERVICE); 
				ClipData clip = ClipData.newPlainText("sharelink",shareUrl);
				clipboard.setPrimaryClip(clip);
			}
		}
		
	}
	
	/**
	 * Returns the path of name inside dir only when its canonical form sits directly in the
	 * canonical dir. For example, photo.jpg gives dir/photo.jpg, while ../photo.jpg or
	 * sub/photo.jpg give null, as does an IOException.
	 */
	private static String cacheFilePath(File dir, String name)
	{
		try
		{
			File base = dir.getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			if (base.equals(target.getParentFile()))
			{
				// The returned path uses dir as given and the raw name, not the canonical form.
				return dir.getAbsolutePath()+File.separator +name;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	private void loadCustomLogo()
	{
		//Custom logo
		if(AppState.getInstance().localMode)
		{
			 return;
		}
		if(AppState.getInstance().activeDevice == null)
		{
			 return;
		}
		
		String tempUrl=AppState.getInstance().getActiveUrl()+"/core/getcustomimage?type=main";
		
		
		serverRequest = new HttpRequestTask(tempUrl, HttpMethod.DOWNLOAD_FILE, this);
		
		File externalCacheDir=getApplicationContext().getExternalCacheDir();
		if(externalCacheDir==null)
		{
			externalCacheDir=getApplicationContext().getCacheDir();
		}
		
		if(!externalCacheDir.exists())
		{
		    externalCacheDir.mkdirs();
		}
		
		//add File name to folder path.
		String fileSavePath=externalCacheDir.getAbsolutePath()+File.separator +AppState.getInstance().activeDevice.get("account")+".png";
		serverRequest.downloadPath = fileSavePath;
		
		serverRequest.tag="DOWNLOAD_CUSTOMLOGO_TAG";
		serverRequest.execute();
	}
	
	//Show the photo number
	public void updatePageInfo(int position)
	{
		currentPosition=position;
		// showPager rebuilds the pager at currentIndex on every resume, so it follows the shown page.
		currentIndex=position;
		// Before the options menu is created, pageInfoItem is null and only the indexes are
		// updated.
		if(pageInfoItem!=null)
		{
			// Shows a 1-based counter, so position 0 of 12 photos reads ( 1 of 12 ); the action
			// bar title becomes the photo's name.
			pageInfoItem.setTitle("( "+(position+1)+" of "+AppState.getInstance().photos.size()+" )");
			this.getActionBar().setTitle(AppState.getInstance().photos.get(position).get("name"));
		}
	}
	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	{
	}

	@Override
	public void onPageSelected(int position) 
	{
		// Each page change updates the counter, the title, and the indexes used on the next resume
		// and save.
		updatePageInfo(position);
	}
}
