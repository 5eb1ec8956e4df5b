/*
 * Shows the booking reply passed in the "data" extra: the order id, total, virtual account number,
 * status message and a list of per-bank payment steps. Back asks for confirmation before closing.
 * Closing by any route except a configuration change brings TiketTabActivity forward from
 * onDestroy. A Share menu item saves a screenshot of the content layout, first asking for storage
 * write permission with request code 100, and takes the picture once the permission result reports
 * it granted.
 */
package com.ralmeto.keretaapi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmeto.keretaapi.gson.gSOnPaymentBankJatisUsed;
import com.ralmeto.keretaapi.gson.gSOnPaymentBankJatisUsedPrimaBersama;
import com.ralmeto.keretaapi.gson.gSonMyOrder;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.PermissionUtil;

import java.io.File;
import java.util.HashMap;

import lib.screenshot.helper.ScreenshotHelper;

public class PaymentJatisConfirm extends BaseActivity
{
  private TextView orderIdText, totalPriceText, vaNumberText,statusText;
  private LinearLayout contentLayout,bankDataLayout;
  private ProgressDialog progressDialog;
  private HashMap<String, String> params = new HashMap<>();
  private gSOnPaymentBankJatisUsed bankData;
  private gSonMyOrder myOrder;
  /**
   * Holds the most recent capture; each share replaces it.
   */
  private Bitmap screenshot;
  /**
   * Only the write permission is requested, so grantResults has a single entry for request 100.
   */
  private static final String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};


  /**
   * Back never closes the screen directly; it closes only through the dialog's positive button.
   */
  public void onBackPressed()
  {
    showExitDialog();
  }

  private void showExitDialog() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setPositiveButton(R.string.Tiket_DETAIL_ORDER_DIALOG_CONFIRM_DELETE_YES, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialogInterface, int which)
      {
        // finish() triggers onDestroy, which brings TiketTabActivity forward.
        finish();
      }
    });
    // A null listener means the negative button only closes the dialog and the screen stays open.
    dialog.setNegativeButton(R.string.Tiket_DETAIL_ORDER_DIALOG_CONFIRM_DELETE_NO, null);
    dialog.setMessage(String.format(getString(R.string.payment_dialog), this.bankData.orderId));
    dialog.setTitle(R.string.payment_dialog_attention);
    dialog.show();
  }

  /**
   * Runs on every destroy, so leaving by Back, by the home item or any other way brings
   * TiketTabActivity to the top of the task. A configuration change such as a rotation only
   * recreates the screen from its extras, and opens nothing.
   */
  protected void onDestroy()
  {
    super.onDestroy();
    if (isChangingConfigurations())
      return;
    Intent intent = new Intent(getApplicationContext(), TiketTabActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_payment_jatis_detail);
    this.analytics.trackScreen("/PaymentJatisDetail");
    resetTitle();
    Intent intent = getIntent();
    // Every field except grand_total is read without a null check, so this extra must be present
    // and complete.
    this.bankData = intent.getParcelableExtra("data");
    this.myOrder = intent.getParcelableExtra("myorder");
    this.progressDialog = new ProgressDialog(this);
    this.progressDialog.setMessage("Loading...");
    this.progressDialog.setIndeterminate(true);
    // Not cancelable, like the spinner on the payment screen.
    this.progressDialog.setCancelable(false);
    this.contentLayout = ((LinearLayout)findViewById(R.id.layout_content));
    this.totalPriceText = ((TextView)findViewById(R.id.tvHargaTotal));
    this.orderIdText = ((TextView)findViewById(R.id.tvIdPesanan));
    this.bankDataLayout = ((LinearLayout)findViewById(R.id.BankDataDetail));
    this.statusText = ((TextView)findViewById(R.id.TextViewStatus));
    this.vaNumberText = ((TextView)findViewById(R.id.tvIdVirtual));
    // A booking reply without its total leaves the total empty.
    if (this.bankData.grand_total != null)
      this.totalPriceText.setText(AppUtils.formatPrice(this.bankData.grand_total));
    // The order id is followed by a fixed suffix text from resources.
    this.orderIdText.setText(this.bankData.orderId+ " "+getResources().getString(R.string.Tiket_PAYMENT_JATIS_DIGIT_AKHIR));
    this.statusText.setText(Html.fromHtml(this.bankData.message));
    this.vaNumberText.setText(this.bankData.vanumber);
    addBankSteps();
    AppUtils.showDirectHotelDialog(this);
  }

  /**
   * Adds one inflated row per bank, in reply order, with that bank's steps numbered from 1. For
   * example, steps "A" and "B" become "1. A\n2. B\n".
   */
  private void addBankSteps() {
    for(gSOnPaymentBankJatisUsedPrimaBersama step : bankData.steps){
      View tableRow = View.inflate(this, R.layout.payment_jatis_detail, null);
      ((TextView) tableRow.findViewById(R.id.tvTitle)).setText(step.name);
      String content = "";
      int count = 0;
      for(String val : step.step){
        count++;
        content += count + ". " + val + "\n";
      }
      ((TextView) tableRow.findViewById(R.id.tvDetail)).setText(content);
      bankDataLayout.addView(tableRow);
    }
  }

  @SuppressLint({"NewApi"})
  public boolean onCreateOptionsMenu(Menu menu) {
    // Item id 99 is the value onOptionsItemSelected matches to start the screenshot.
    SubMenu submenu = menu.addSubMenu(0, 99, 0, "Share");
    submenu.setIcon(R.drawable.ic_screenshot);
    submenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    return super.onCreateOptionsMenu(menu);
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case 99:
        checkPermissionAndCapture();
        result = true;
        break;
      case android.R.id.home:
        // On versions before Honeycomb the home item is still consumed but does not close the
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
          finish();
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  /**
   * Captures at once if the permission is already held; otherwise the result arrives in
   * onRequestPermissionsResult under request code 100.
   */
  private void checkPermissionAndCapture(){
    if (PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      captureScreenshot();
    else
      PermissionUtil.requestPermissions(this, storagePermissions, 100);
  }

  /**
   * A failed capture or save is caught and only printed, so the user sees no toast in that case.
   */
  private void captureScreenshot(){
    try {
      screenshot = ScreenshotHelper.getInstance().capture(contentLayout);
      File result = ScreenshotHelper.getInstance().saveBitmap(PaymentJatisConfirm.this,screenshot,"TKA");
      Toast.makeText(PaymentJatisConfirm.this,"Screenshot Saved at "+result.getAbsolutePath(),Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
    switch (requestCode){
      case 100:
        PermissionUtil.handleResult(grantResults, new PermissionUtil.PermissionCallback() {
          @Override
          public void onGranted() {
            // Checks the single requested permission again before capturing.
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
              captureScreenshot();

          }

          @Override
          public void onDenied() {
            Toast.makeText(PaymentJatisConfirm.this, getResources().getString(R.string.fragment_scan_qrcode_permissionStorageFailed), Toast.LENGTH_SHORT).show();
          }
        });
        break;
    }
  }

}
