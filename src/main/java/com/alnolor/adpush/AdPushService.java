/*
 * Runs a background service that drives push ads: it shows ads, records stat events, downloads
 * APKs and starts their install, and refreshes config and backup domains. Every request arrives
 * through onStart as an Intent whose ACTION extra selects the work. Each Android start id is
 * queued in pendingStartIds and must later reach completeStartId, either directly or from a worker
 * thread, a result callback or onDownloadChanged. Download progress comes back through the
 * DownloadListener callback, which posts progress, completion and failure notifications.
 */
package com.alnolor.adpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;

import com.alnolor.adpush.util.AdPushUtils;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Queue;

public class AdPushService extends Service implements DownloadListener {
  public static final String EXTRA_OBJ = "obj";
  public static final String ACTION = "action";
  /**
   * Start ids in arrival order; only the head of this queue may be stopped next.
   */
  private Queue<Integer> pendingStartIds;
  /**
   * Finished start ids, ordered smallest first, so they can be matched against the oldest pending
   * id.
   */
  private Queue<Integer> completedStartIds;
  private AdLoader adLoader;
  PushPrefs pushRecord;

  // arg1 == 1 means success, arg2 carries the startId
  static void onBackupDomainsResult(AdPushService service, Message message) {
    if (message.arg1 == 1) {
      BackupDomains domains = (BackupDomains) message.obj;
      service.pushRecord.clearBackupDomains();
      service.pushRecord.saveBackupDomains(domains);
      service.startLoadTask(message.arg2);
    } else {
      Logger.info("获取备用域名失败");
      service.completeStartId(message.arg2);
    }
  }

  /**
   * Sends the service a request with action 7, which onStart turns into an InstallListenerTask for
   * the ad.
   */
  public static final void addInstallListener(Context context, PushAd pushAd) {
    Intent intent = new Intent(context, AdPushService.class);
    intent.putExtra(ACTION, 7);
    intent.putExtra(EXTRA_OBJ, pushAd);
    context.startService(intent);
  }

  final void startLoadTask(int startId) {
    new Thread(new PushLoadTask(this, adLoader, startId)).start();
  }

  // arg1 == 1 means success, arg2 carries the startId
  static void onConfigResult(AdPushService service, Message message) {
    if (message.arg1 == 1) {
      PushConfig config = (PushConfig) message.obj;
      service.pushRecord.saveConfig(config);
      AdPushManager.getInstance(service).onConfigUpdated();
    } else {
      Logger.info("获取配置失败");
    }
    service.completeStartId(message.arg2);
  }

  /**
   * Sends the service a request with action 8; onStart then sends the event from a CountTask on a
   * new thread.
   */
  public static final void count(Context context, StatEvent event) {
    Intent intent = new Intent(context, AdPushService.class);
    intent.putExtra(ACTION, 8);
    intent.putExtra(EXTRA_OBJ, event);
    context.startService(intent);
  }

  /**
   * Stops start ids strictly in arrival order. For example, with ids 1, 2 and 3 pending, finishing
   * 2 stops nothing because 1 is still at the head. When 1 finishes, both 1 and 2 are passed to
   * stopSelfResult, and 3 stays pending. Synchronized because worker threads and callbacks call it
   * concurrently.
   */
  final synchronized void completeStartId(int startId) {
    completedStartIds.add(startId);
    while (completedStartIds.peek() != null
        && completedStartIds.peek().equals(pendingStartIds.peek())
        && !pendingStartIds.isEmpty()) {
      completedStartIds.poll();
      stopSelfResult(pendingStartIds.poll());
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Both queues must exist before the first onStart, which adds to pendingStartIds straight
    // away.
    pendingStartIds = new LinkedList<Integer>();
    completedStartIds = new PriorityQueue<Integer>();
    adLoader = new AdLoader(this);
    pushRecord = new PushPrefs(this);
    // Registration lets this service receive onDownloadChanged for every download; onDestroy
    // undoes it.
    DownloadManager.get(this).register(this);
  }

  @Override
  public void onDestroy() {
    DownloadManager.get(this).unregister(this);
    super.onDestroy();
  }

  @Override
  public void onDownloadChanged(DownloadTask task) {
    // Status codes from 200 to 299 and from 400 to 599 count as finished downloads; any other
    // status is treated as still in progress.
    if (task.status >= 200 && task.status < 300
        || task.status >= 400 && task.status < 600) {
      if (DownloadTask.isComplete(task.status)) {
        // 下载成功
        Uri uri = Uri.fromFile(new File(task.dir, task.fileName));
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent
            .setDataAndType(uri, "application/vnd.android.package-archive");
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(installIntent);
        // 添加安装后监听
        AdPushService.addInstallListener(this, task.ad);

        Notification notification = new Notification(
            android.R.drawable.stat_sys_download_done, "下载完成，点击安装",
            0L);
        notification.flags = 0;
        // The request code and the notification id are the same value for progress, completion and
        // failure, so each new notification for an ad replaces the one before.
        PendingIntent contentIntent = PendingIntent.getActivity(this,
            task.ad.id + 7833753, installIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(this, task.title, "下载完成，点击安装",
            contentIntent);
        ((NotificationManager) this
            .getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                task.ad.id + 7833753, notification);
      } else {
        // 下载失败
        // 通知点击后，下载续传
        Intent downloadIntent = new Intent(this, AdPushService.class);
        downloadIntent.putExtra(ACTION, 6);
        // Only identity and location fields are copied. When the notification is clicked, action 6
        // queues a fresh task, and onStart assigns it the new startId.
        DownloadTask newTask = new DownloadTask();
        newTask.id = task.id;
        newTask.url = task.url;
        newTask.dir = task.dir;
        newTask.fileName = task.fileName;
        newTask.title = task.title;
        newTask.ad = task.ad;
        downloadIntent.putExtra(AdPushService.EXTRA_OBJ, newTask);
        Notification notification = new Notification(
            android.R.drawable.stat_sys_download_done, "",
            0L);
        notification.flags = 0;
        PendingIntent contentIntent = PendingIntent.getService(this,
            task.ad.id + 7833753, downloadIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(this, task.title, "下载中断，点击续传",
            contentIntent);
        ((NotificationManager) this
            .getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                task.ad.id + 7833753, notification);
      }
      // The download's own startId is only completed here, once the download has finished.
      completeStartId(task.startId);
    } else {
      // 当前下载的百分比
      Notification notification = new Notification(
          android.R.drawable.stat_sys_download, "",
          0L);
      notification.flags = 0;
      PendingIntent contentIntent = PendingIntent.getService(this,
          task.ad.id + 7833753, new Intent(this,
              Notification.class), PendingIntent.FLAG_UPDATE_CURRENT);
      // A zero total means the size is still unknown; this check also keeps the division from
      // dividing by zero.
      if (task.totalBytes > 0L) {
        // Multiplying as a long before dividing keeps large files from overflowing; for example,
        // 512 of 2048 bytes gives 25.
        int progress = (int) ((100L * task.downloadedBytes) / task.totalBytes);
        notification.setLatestEventInfo(this, task.title, "下载中，当前已下载:"
            + progress + "%", contentIntent);
      } else {
        notification.setLatestEventInfo(this, task.title, "下载准备中...",
            contentIntent);
      }
      ((NotificationManager) this
          .getSystemService(Context.NOTIFICATION_SERVICE)).notify(
              task.ad.id + 7833753, notification);

    }
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
    // Every id is queued before any branch runs, so each path has to call completeStartId for it.
    pendingStartIds.add(startId);
    if (intent == null || intent.getIntExtra(ACTION, -1) == -1) {
      completeStartId(startId);
      return;
    }
    int action = intent.getIntExtra(ACTION, -1);
    Logger.info("Action:" + action);
    if (action == 4) {
      Logger.info("Constants.Action.ACTION_SHOW_PUSHAD");
      PushAd pushAd = (PushAd) intent
          .getSerializableExtra(AdPushService.EXTRA_OBJ);
      // Shows the ad and then records a stat event of type 4 for it through a second service
      // start.
      AdPushUtils.showPushAd(this, pushAd, false, true);
      AdPushService.count(this, new StatEvent(4, pushAd.id));
      completeStartId(startId);
    } else if (action == 6) {
      Logger.info("Constants.Action.ACTION_DOWNLOAD");
      DownloadTask task = (DownloadTask) intent
          .getSerializableExtra(AdPushService.EXTRA_OBJ);
      // The service and startId travel with the task, so onDownloadChanged can complete this id
      // later.
      task.startId = startId;
      task.service = this;
      DownloadQueue.getInstance().add(task);
    } else if (action == 7) {
      Logger.info("Constants.Action.ACTION_ADD_INSTALLLISTENER");
      PushAd pushAd = (PushAd) intent
          .getSerializableExtra(AdPushService.EXTRA_OBJ);
      // Runs on the calling thread, not on a new one.
      new InstallListenerTask(startId, pushAd, this).run();
    } else if (action == 8) {
      StatEvent event = (StatEvent) intent
          .getSerializableExtra(AdPushService.EXTRA_OBJ);
      Logger.info("Constants.Action.ACTION_COUNT" + ":" + event.toString());
      new Thread(new CountTask(this, event, adLoader, startId)).start();
    } else if (action == 9) {
      Logger.info("Constants.Action.ACTION_AUTO_PUSH");
      Date date = new Date(System.currentTimeMillis());
      // Auto push runs only from 07:00 onward and only while fewer than 5 pushes have been counted
      // today.
      if (date.getHours() >= 7 && pushRecord.getTodayCount() < 5) {
        // When canPush is false an AutoPushTask runs; otherwise the ads are loaded directly.
        if (!pushRecord.canPush()) {
          new Thread(new AutoPushTask(this, adLoader, startId)).start();
        } else {
          startLoadTask(startId);
        }
      } else {
        Logger.warn("checkPushTime:0:00 - 7:00 TodayCount:"
            + pushRecord.getTodayCount());
        completeStartId(startId);
      }
    }
  }

}
