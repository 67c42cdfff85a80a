/*
 * Keeps the app's local records in one SQLite database and keeps them in step with the download
 * folder. Playback history is stored twice: as one row per (zjId, audioId) episode and as one ZJ
 * row per album that holds an audioCount and the latest time. Download progress is one row per
 * episode, with state stored as 1 or 0. The single instance comes from newCacheUserInfo, and
 * open() must run before anything else. open() builds the tables, starts a FileObserver on the
 * download folder, and starts a background pass that drops rows whose files are gone and then
 * re-queues unfinished downloads.
 */
package com.elritia.vod.cache;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.FileObserver;

import com.elritia.vod.download.DownloadHelper;
import com.elritia.vod.entity.HistoryData;
import com.elritia.vod.entity.LocalAudioData;
import com.elritia.vod.entity.LocalSp;
import com.elritia.vod.entity.MusicData;
import com.elritia.vod.fragment.DownLoadFragment;
import com.elritia.vod.util.BaseData;
import com.elritia.vod.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Most methods use sqLiteDatabase directly or through openDataBase(), and openDataBase() only
 * reopens a handle that open() has already created.
 */
public class CacheInfo {

	public final static String DATABASE_NAME = "info.db";
	public static final int DATABASE_VERSION = 2;
	public static final String HISTORY_TABLE = "history_table";
	private static final String HISTORY_ZJ_TABLE = "history_zj_table";
	private static final String DOWNLOAD_STATE = "download_state_table";
	/**
	 * Code elsewhere names columns only by their index here (0 zjId, 1 audioId, 2 zjName, 3
	 * audioName, 4 url, 5 img, 6 localUrl, 7 time), so reordering this array silently changes
	 * which column each put and getColumnIndex call touches.
	 */
	private static String[] HISTORY_NAME = { "zjId", "audioId", "zjName",
			"audioName", "url", "img", "localUrl", "time" };
	/**
	 * Index 2 (audioCount) is the counter that updateHistoryZJ moves by its delta, and index 4
	 * (time) orders the album lists newest first.
	 */
	private static String[] HISTORY_ZJ_NAME = { "zjId", "zjName", "audioCount",
			"zjImg", "time" };
	/**
	 * Index 8 (state) holds 1 for finished and 0 for unfinished, and index 4 (localUrl) is the key
	 * that file-based deletions match on.
	 */
	private static String[] DOWNLOAD_NAME = { "zjId", "audioId", "zjName",
			"audioName", "localUrl", "fileSize", "img", "zjImg", "state","url" };
	/**
	 * The url, img and localUrl columns are BLOBs. Writers store String.getBytes() and put empty
	 * bytes in place of null, and readers rebuild the text with new String(getBlob(...)).
	 */
	private static String HISTORY = "create table  if not exists "
			+ HISTORY_TABLE + " (" + HISTORY_NAME[0] + " text not null,"
			+ HISTORY_NAME[1] + " text not null," + HISTORY_NAME[2] + " text,"
			+ HISTORY_NAME[3] + " text," + HISTORY_NAME[4] + " BLOB,"
			+ HISTORY_NAME[5] + " BLOB," + HISTORY_NAME[6] + " BLOB,"
			+ HISTORY_NAME[7] + " INTEGER)";
	private static String HISTORY_ZJ = "create table  if not exists "
			+ HISTORY_ZJ_TABLE + " (" + HISTORY_ZJ_NAME[0]
			+ " text not null," + HISTORY_ZJ_NAME[1] + " text,"
			+ HISTORY_ZJ_NAME[2] + " INTEGER," + HISTORY_ZJ_NAME[3] + " BLOB,"
			+ HISTORY_ZJ_NAME[4] + " INTEGER)";
	/**
	 * No key or unique constraint exists, so one row per (zjId, audioId) holds only because
	 * saveDownloadState tries an update before it inserts.
	 */
	private static String DOWNLOAD = "create table  if not exists "
			+ DOWNLOAD_STATE + " (" + DOWNLOAD_NAME[0] + " text not null,"
			+ DOWNLOAD_NAME[1] + " text not null," + DOWNLOAD_NAME[2]
			+ " text not null," + DOWNLOAD_NAME[3] + " text not null,"
			+ DOWNLOAD_NAME[4] + " text," + DOWNLOAD_NAME[5] + " INTEGER,"
			+ DOWNLOAD_NAME[6] + " BLOB," + DOWNLOAD_NAME[7] + " BLOB,"
			+ DOWNLOAD_NAME[8] + " INTEGER," + DOWNLOAD_NAME[9] + " BLOB)";
	/**
	 * Used by loadDownloadData to check the network type and the auto-download setting.
	 */
	private Context mContext;
	private HelpDataBase dbHelper;
	/**
	 * Stays null until open() runs, and is shared by every query and every background thread
	 * started here.
	 */
	private SQLiteDatabase sqLiteDatabase = null;
	/**
	 * True only while loadDownloadData is handing unfinished rows to DownloadHelper. isAdded()
	 * exposes it.
	 */
	private boolean isAdd = false;
	private FileListener listener;
	int vesionCode;

	/**
	 * Both callbacks are empty because open() runs "create table if not exists" for every table
	 * each time it opens the database.
	 */
	public class HelpDataBase extends SQLiteOpenHelper {

		public HelpDataBase(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			System.out.println("=========HelpDataBase========");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {

		}

	}

	/**
	 * Private, so instances come only from newCacheUserInfo.
	 */
	private CacheInfo(Context context) {

		this.mContext = context;
		dbHelper = new HelpDataBase(context);
	}

	public void open() {

		// Opens again only when there is no handle yet or the handle was closed. A second call on
		// an open database does nothing and starts no new reconciliation thread.
		if (sqLiteDatabase == null || !sqLiteDatabase.isOpen()) {
			sqLiteDatabase = dbHelper.getWritableDatabase();
			// Safe to repeat on every open because each statement creates its table only when the
			// table is absent.
			sqLiteDatabase.execSQL(HISTORY);
			sqLiteDatabase.execSQL(HISTORY_ZJ);
			sqLiteDatabase.execSQL(DOWNLOAD);
			// The observer is built once, on the folder DownloadHelper reports at that moment, and
			// is restarted after a close().
			if (listener == null) {
				listener = new FileListener(
						DownloadHelper.getDownloadAudioPath());
			}
			listener.startWatching();

			// Reconciliation runs before loadDownloadData, so rows whose files were found missing
			// are deleted before the unfinished ones are re-queued. The 100 ms pause only spaces
			// the two steps apart.
			new Thread(new Runnable() {

				@Override
				public void run() {
					deleteDownStateByDirName(DownloadHelper
							.getDownloadAudioPath());
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					loadDownloadData();

				}
			}).start();

		}

	}

	/**
	 * Lazy singleton kept in BaseData.cacheInfo. The first caller's context is kept, and later
	 * calls get the same instance whatever context they pass.
	 */
	public static CacheInfo newCacheUserInfo(Context context) {
		if (BaseData.cacheInfo == null) {
			BaseData.cacheInfo = new CacheInfo(context);
		}
		return BaseData.cacheInfo;
	}

	/**
	 * Any exception from stopWatching is swallowed. After close, openDataBase() can reopen the
	 * database, but the observer starts again only through open().
	 */
	public void close() {
		if (sqLiteDatabase != null && sqLiteDatabase.isOpen())
			sqLiteDatabase.close();
		if (listener != null) {
			try {
				listener.stopWatching();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Watches the download folder. When the folder itself is deleted, every download row is
	 * cleared. When a file inside it is deleted, the row whose localUrl equals rootPath plus the
	 * reported name is deleted.
	 */
	public class FileListener extends FileObserver {

		String rootPath;

		public FileListener(String path) {
			super(path);
			this.rootPath = path;
		}

		public FileListener(String path, int mask) {
			super(path, mask);
			this.rootPath = path;
		}

		@Override
		public void onEvent(int event, final String path) {
			switch (event) {
			// DELETE_SELF clears the table on the observer's own thread, while DELETE does its
			// single-row delete on a new thread.
			case FileObserver.DELETE_SELF:
				clearDownState();
				break;
			case FileObserver.DELETE:
				new Thread(new Runnable() {

					@Override
					public void run() {
						deleteDownStateByFileName(rootPath+path);// 当File被删除时，对应的Observer（FileListener）的onEvent()将会被调用
					}
				}).start();

				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reopens only a handle that exists and has been closed. When sqLiteDatabase is still null it
	 * does nothing, so open() must have run first.
	 */
	public void openDataBase() {
		if (sqLiteDatabase != null && !sqLiteDatabase.isOpen()) {
			sqLiteDatabase = dbHelper.getWritableDatabase();
		}
	}

	/**
	 * Adds i to the album's audioCount: 1 when an episode is first recorded, 0 to refresh the
	 * name, image and time, and -1 after an episode row is removed. For example, a count of 3 with
	 * i = -1 is stored as 2. A null zjImg keeps the stored image.
	 */
	private boolean updateHistoryZJ(String zjID, String zjName, String zjImg,
			long time, int i) {
		openDataBase();
		Cursor c = sqLiteDatabase.query(HISTORY_ZJ_TABLE, null,
				HISTORY_ZJ_NAME[0] + "=?", new String[] { zjID }, null, null, null);
		int result = 0;
		// Only the first matching ZJ row is read for the old count, but the update is applied to
		// every row with this zjId.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			int count = c.getInt(c.getColumnIndex(HISTORY_ZJ_NAME[2]));
			count = count + i;
			ContentValues cv = new ContentValues();
			cv.put(HISTORY_ZJ_NAME[0], zjID);
			cv.put(HISTORY_ZJ_NAME[1], zjName);
			cv.put(HISTORY_ZJ_NAME[2], count);
			cv.put(HISTORY_ZJ_NAME[3],
					zjImg == null ? c.getBlob(c
							.getColumnIndex(HISTORY_ZJ_NAME[3])) : zjImg
							.getBytes());
			cv.put(HISTORY_ZJ_NAME[4], time);
			result = sqLiteDatabase.update(HISTORY_ZJ_TABLE, cv,
					HISTORY_ZJ_NAME[0] + "=?", new String[] { zjID });
			if (result != -1) {
				c.close();
				return true;
			} else {
				c.close();
				return false;
			}
		} else {
			if (c != null) {
				c.close();
			}
			// A decrement for an album that has no ZJ row inserts nothing and returns false.
			if (i < 0) {
				return false;
			}
			ContentValues cv = new ContentValues();
			cv.put(HISTORY_ZJ_NAME[0], zjID);
			cv.put(HISTORY_ZJ_NAME[1], zjName);
			// A new album row always starts at 1, whether i is 1 or 0.
			cv.put(HISTORY_ZJ_NAME[2], 1);
			cv.put(HISTORY_ZJ_NAME[3], zjImg == null ? "".getBytes() : zjImg
					.getBytes());
			cv.put(HISTORY_ZJ_NAME[4], time);
			long rowId = sqLiteDatabase.insert(HISTORY_ZJ_TABLE, null, cv);
			if (rowId != -1) {
				return true;

			}
			return false;
		}
	}

	// 保存播放记录时判断ZJ是否存在,不存在则保存.
	// 先更新后 插入
	private int updateHistory(String zjID, String audioID, String zjName,
			String audioName, String url, String img, String localUrl, long time) {
		// Returns -1 when no episode row matches (zjId, audioId). Otherwise it returns the number
		// of rows that SQLite updated, after overwriting every column and moving time to now.
		int result = -1;
		openDataBase();
		String selection = HISTORY_NAME[0] + "=? AND "
				+ HISTORY_NAME[1] + "=?";
		String[] selectionArgs = new String[] { zjID, audioID };
		Cursor c = sqLiteDatabase.query(HISTORY_TABLE, null, selection, selectionArgs,
				null, null, null);
		if (c != null && c.getCount() > 0) {
			c.close();
			ContentValues cv = new ContentValues();
			cv.put(HISTORY_NAME[0], zjID);
			cv.put(HISTORY_NAME[1], audioID);
			cv.put(HISTORY_NAME[2], zjName);
			cv.put(HISTORY_NAME[3], audioName);
			cv.put(HISTORY_NAME[4], url == null ? "".getBytes() : url
					.getBytes());
			cv.put(HISTORY_NAME[5], img == null ? "".getBytes() : img
					.getBytes());
			cv.put(HISTORY_NAME[6], localUrl == null ? "".getBytes() : localUrl
					.getBytes());

			cv.put(HISTORY_NAME[7], time);

			result = sqLiteDatabase.update(HISTORY_TABLE, cv, selection, selectionArgs);

		} else {
			if (c != null) {
				c.close();
			}

		}

		return result;
	}

	public void saveHistory(String zjID, String audioID, String zjName,
			String audioName, String url, String img, String zjImg,
			String localUrl) {
		// Null or empty ids are ignored, so nothing is written to either table.
		if (zjID == null || zjID.equals("") || audioID == null
				|| audioID.equals("")) {
			return;
		}
		// The same timestamp goes into the episode row and the album row, so the album's time
		// equals its newest episode's time.
		long time = System.currentTimeMillis();
		// A result of 0 or less means no episode row matched. The album count then goes up by one,
		// or the album row is created with count 1, before the episode row is inserted.
		if (updateHistory(zjID, audioID, zjName, audioName, url, img,
				localUrl, time) <= 0) {
			updateHistoryZJ(zjID, zjName, zjImg, time, 1);

			openDataBase();
			ContentValues cv = new ContentValues();
			cv.put(HISTORY_NAME[0], zjID);
			cv.put(HISTORY_NAME[1], audioID);
			cv.put(HISTORY_NAME[2], zjName);
			cv.put(HISTORY_NAME[3], audioName);
			cv.put(HISTORY_NAME[4], url == null ? "".getBytes() : url
					.getBytes());
			cv.put(HISTORY_NAME[5], img == null ? "".getBytes() : img
					.getBytes());
			cv.put(HISTORY_NAME[6], localUrl == null ? "".getBytes() : localUrl
					.getBytes());
			cv.put(HISTORY_NAME[7], time);
			sqLiteDatabase.insert(HISTORY_TABLE, null, cv);
		} else {
			// The episode was already recorded, so the album row only gets its name, image and
			// time refreshed, and its count is left unchanged.
			updateHistoryZJ(zjID, zjName, zjImg, time, 0);
		}
	}

	private String[] getZj(String audioId) {// 获得audio的zjid;
		// Returns {zjId, zjName} from the first history row for this audioId, or null when none
		// exists.
		String[] zj = null;
		openDataBase();
		String sql = "select " + HISTORY_NAME[0] + "," + HISTORY_NAME[2]
				+ " from " + HISTORY_TABLE + " where " + HISTORY_NAME[1]
				+ " =?";
		Cursor c = sqLiteDatabase.rawQuery(sql, new String[] { audioId });
		if (c != null) {

			if (c.getCount() > 0) {
				System.out.println(c.getCount());
				c.moveToFirst();
				zj = new String[] { c.getString(c.getColumnIndex(HISTORY_NAME[0])),c.getString(c.getColumnIndex(HISTORY_NAME[2])) };
				c.close();
			} else {
				c.close();
			}
		}
		return zj;
	}

	// 删除单集播放记录
	public int deleteHistoryByAudioId(String audioId) {
		// The album is looked up before the delete, because afterwards the row that links the
		// episode to its album is gone.
		String[] zj = getZj(audioId);
		int i = deleteHistoryById(HISTORY_NAME[1], audioId);

		// The count of the album that getZj found drops by exactly one, even when more than one
		// row matched audioId (i > 1).
		if (i > 0) {
			if(zj != null && zj.length > 0)
			updateHistoryZJ(zj[0], zj[1], null, System.currentTimeMillis(), -1);
		}
		return i;
	}

	// 删除整个集播放记录,同时删除ZJ表中的数据
	public boolean deleteHistoryByZjId(String zjId) {
		boolean allDelete = false;
		// The ZJ row is removed only when at least one episode row was deleted. An album with no
		// episode rows keeps its ZJ row, and the method returns false.
		int i = deleteHistoryById(HISTORY_NAME[0], zjId);
		if (i > 0) {
			deleteZJByZjId(zjId);
			allDelete = true;
		}
		return allDelete;

	}

	private int deleteZJByZjId(String zjId) {
		openDataBase();
		return sqLiteDatabase.delete(HISTORY_ZJ_TABLE, HISTORY_ZJ_NAME[0]
				+ " =?", new String[] { zjId });
	}

	// 删除 播放记录
	private int deleteHistoryById(String key, String value) {
		// key is joined into the WHERE clause as a column name, and only value is bound as a
		// parameter.
		openDataBase();
		return sqLiteDatabase.delete(HISTORY_TABLE, key + " =?",
				new String[] { value });
	}

	/**
	 * Empties both history tables with two separate statements, not inside one transaction.
	 */
	public void clearHistory() {
		openDataBase();
		String clear = "delete from " + HISTORY_TABLE;
		String clear_zj = "delete from " + HISTORY_ZJ_TABLE;
		sqLiteDatabase.execSQL(clear_zj);
		sqLiteDatabase.execSQL(clear);
	}

	private String[] selectNewAudioName(String zjId) {
		openDataBase();
		// In SQLite, a bare column beside a single max() comes from the row holding that maximum.
		// So audioName and img belong to the most recently played episode of the album. Grouped, an
		// album with no episode rows left gives no row rather than one of nulls.
		String sql = "select audioName,img,max(time) from " + HISTORY_TABLE
				+ " where zjId=? group by zjId";
		Cursor c = sqLiteDatabase.rawQuery(sql, new String[] { zjId });
		String[] audio = null;
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			// Columns are found by name, so the extra max(time) column in the result is never
			// read.
			audio = new String[] {
					c.getString(c.getColumnIndex(HISTORY_NAME[3])),
					new String(c.getBlob(c.getColumnIndex(HISTORY_NAME[5]))) };
			c.close();
		} else {
			if (c != null) {
				c.close();
			}
		}
		return audio;
	}

	/**
	 * Lists albums newest first. The name and album image come from the ZJ row, and the audioName
	 * and img come from that album's latest episode.
	 */
	public List<HistoryData> selectZJCount() {
		openDataBase();
		List<HistoryData> zjList = new ArrayList<HistoryData>();
		Cursor c = sqLiteDatabase.query(HISTORY_ZJ_TABLE, null, null, null,
				null, null, HISTORY_ZJ_NAME[4] + " DESC");
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				HistoryData history = new HistoryData();
				history.setZjId(c.getString(c.getColumnIndex(HISTORY_ZJ_NAME[0])));
				history.setZjName(c.getString(c
						.getColumnIndex(HISTORY_ZJ_NAME[1])));
				history.setZjImg(new String(c.getBlob(c
						.getColumnIndex(HISTORY_ZJ_NAME[3]))));
				String[] audio = selectNewAudioName(c.getString(c
						.getColumnIndex(HISTORY_ZJ_NAME[0])));
				// An album with no episode rows left is skipped. The cursor has to move before
				// continue, or the loop would read the same row forever.
				if (audio == null || audio.length <= 0) {
					c.moveToNext();
					continue;
				}
				history.setAudioName(audio[0]);

				history.setImg(audio[1]);
				zjList.add(history);
				c.moveToNext();

			}
			c.close();
			// Returns an empty list, never null, when there are no albums.
			return zjList;

		} else {
			if (c != null)
				c.close();
			return zjList;
		}
	}

	public List<HistoryData> selectAudioByZjID(String zjId) {

		return selectAudioByID(HISTORY_NAME[0], zjId);
	}

	public List<HistoryData> selectAudioByAudioID(String audioId) {

		return selectAudioByID(HISTORY_NAME[1], audioId);
	}

	/**
	 * An empty or null key returns null. Otherwise it returns a list, possibly empty, ordered
	 * newest first. The localUrl and time columns are not copied into HistoryData.
	 */
	private List<HistoryData> selectAudioByID(String key, String value) {
		if (key == null || key.equals("")) {
			return null;
		}
		openDataBase();
		List<HistoryData> mList = new ArrayList<HistoryData>();
		String selection = key + "=?";

		// String.valueOf turns a null value into the text "null", which is then matched literally.
		Cursor c = sqLiteDatabase.query(HISTORY_TABLE, null, selection,
				new String[] { String.valueOf(value) },
				null, null, HISTORY_NAME[7] + " DESC");
		if (c != null && c.getCount() > 0) {

			c.moveToFirst();
			while (!c.isAfterLast()) {
				HistoryData history = new HistoryData();
				history.setZjId(c.getString(c.getColumnIndex(HISTORY_NAME[0])));
				history.setAudioId(c.getString(c.getColumnIndex(HISTORY_NAME[1])));
				history.setZjName(c.getString(c.getColumnIndex(HISTORY_NAME[2])));
				history.setAudioName(c.getString(c
						.getColumnIndex(HISTORY_NAME[3])));
				history.setUrl(new String(c.getBlob(c
						.getColumnIndex(HISTORY_NAME[4]))));
				history.setImg(new String(c.getBlob(c
						.getColumnIndex(HISTORY_NAME[5]))));

				mList.add(history);
				c.moveToNext();
			}

			c.close();
			return mList;
		} else {
			if (c != null)
				c.close();
			return mList;
		}

	}

	// 更新下载状态表
	@SuppressLint("NewApi")
	public  int updateDownLoadState(String audioId, boolean state,String localUrl) {
		// Sets state to 1 or 0 and sets localUrl on every row with this audioId, and returns the
		// number of rows changed. SQLiteStatement.bindString rejects null, so localUrl and audioId
		// must be non-null. sqLiteDatabase is used without openDataBase().
		String sql = "update " + DOWNLOAD_STATE + " set " + DOWNLOAD_NAME[8]
				+ " =?," + DOWNLOAD_NAME[4] +" =?" +" where " + DOWNLOAD_NAME[1]
				+ " =?";
		SQLiteStatement statement = sqLiteDatabase.compileStatement(sql);
		statement.bindLong(1, state ? 1 : 0);
		statement.bindString(2, localUrl);
		statement.bindString(3, audioId);
		int i = statement.executeUpdateDelete();
		statement.close();
		return i;
	}

	/**
	 * Same as the public variant, but changes only the state column.
	 */
	@SuppressLint("NewApi")
	private  int updateDownLoadState(String audioId, boolean state) {
		String sql = "update " + DOWNLOAD_STATE + " set " + DOWNLOAD_NAME[8]
				+ " =?" + " where " + DOWNLOAD_NAME[1] + " =?";
		SQLiteStatement statement = sqLiteDatabase.compileStatement(sql);
		statement.bindLong(1, state ? 1 : 0);
		statement.bindString(2, audioId);
		int i = statement.executeUpdateDelete();
		statement.close();
		return i;
	}

	/**
	 * Changes only localUrl on the rows for this audioId. The same non-null rule applies to both
	 * arguments.
	 */
	@SuppressLint("NewApi")
	private  int updateDownLoadLocalUrl(String audioId,
			String localUrl) {
		String sql = "update " + DOWNLOAD_STATE + " set " + DOWNLOAD_NAME[4]
				+ " =?" + " where " + DOWNLOAD_NAME[1] + " =?";
		SQLiteStatement statement = sqLiteDatabase.compileStatement(sql);
		statement.bindString(1, localUrl);
		statement.bindString(2, audioId);
		int i = statement.executeUpdateDelete();
		statement.close();
		return i;
	}

	// ZJid，audioId存在时更新
	private boolean updateDownloadState(String zjId, String audioId,
			String zjName, String audioName,String localUrl, long fileSize,
			String img, String zjImg, int state,String url) {
		// Returns true only when a row for both ids exists and the update changed at least one
		// row. A missing row gives false, which tells saveDownloadState to insert. localUrl is
		// stored as text here, with "" for null, unlike the history tables, which store bytes.
		openDataBase();
		String sql = "select * from " + DOWNLOAD_STATE + " where "
				+ DOWNLOAD_NAME[0] + "=? and " + DOWNLOAD_NAME[1] + " =?";
		Cursor c = sqLiteDatabase.rawQuery(sql, new String[] { zjId, audioId });
		int i = -1;
		if (c == null) {
			return false;
		} else {
			if (c.getCount() > 0) {
				c.close();
				ContentValues cv = new ContentValues();
				cv.put(DOWNLOAD_NAME[4], localUrl == null ? "" : localUrl);
				cv.put(DOWNLOAD_NAME[0], zjId);
				cv.put(DOWNLOAD_NAME[1], audioId);
				cv.put(DOWNLOAD_NAME[2], zjName);
				cv.put(DOWNLOAD_NAME[3], audioName);
				cv.put(DOWNLOAD_NAME[5], fileSize);
				cv.put(DOWNLOAD_NAME[6], img == null ? "".getBytes() : img
						.getBytes());
				cv.put(DOWNLOAD_NAME[7], zjImg == null ? "".getBytes() : zjImg
						.getBytes());
				cv.put(DOWNLOAD_NAME[8], state);
				cv.put(DOWNLOAD_NAME[9], url == null ? "".getBytes() : url.getBytes());
				i = sqLiteDatabase.update(DOWNLOAD_STATE, cv, DOWNLOAD_NAME[0]
						+ "=? and " + DOWNLOAD_NAME[1] + " =?", new String[] {
						zjId, audioId });
				return i > 0;
			} else {
				c.close();
				return false;
			}
		}
	}

	public void saveDownloadState(String zjId, String audioId, String zjName,
			String audioName, String localUrl, long fileSize, String img,
			String zjImg, boolean state,String url) {
		// Null or empty ids are ignored, and no row is written.
		if (zjId == null || zjId.equals("") || audioId == null
				|| audioId.equals(""))
			return;

		// The update-first step is what keeps (zjId, audioId) from being inserted twice.
		if (updateDownloadState(zjId, audioId, zjName, audioName, localUrl,
				fileSize, img, zjImg, state?1:0,url)) {
			return;
		}
		openDataBase();
		ContentValues cv = new ContentValues();
		cv.put(DOWNLOAD_NAME[8], state ? 1 : 0);
		cv.put(DOWNLOAD_NAME[0], zjId);
		cv.put(DOWNLOAD_NAME[1], audioId);
		cv.put(DOWNLOAD_NAME[2], zjName);
		cv.put(DOWNLOAD_NAME[3], audioName);
		cv.put(DOWNLOAD_NAME[4], localUrl == null ? "" : localUrl);
		cv.put(DOWNLOAD_NAME[5], fileSize);
		cv.put(DOWNLOAD_NAME[6], img == null ? "".getBytes() : img.getBytes());
		cv.put(DOWNLOAD_NAME[7], zjImg == null ? "".getBytes() : zjImg
				.getBytes());

		cv.put(DOWNLOAD_NAME[9], url == null ? "".getBytes() : url.getBytes());
		sqLiteDatabase.insert(DOWNLOAD_STATE, null, cv);
	}

	public boolean selectDownStateByAudioId(String audioId) {
		return selectDownState(DOWNLOAD_NAME[1], audioId);
	}

	/**
	 * Reads only the first matching row. For example, stored state 1 gives true, while 0 or no row
	 * gives false.
	 */
	private boolean selectDownState(String key, String value) {
		String sql = "select " + DOWNLOAD_NAME[8] + " from "
				+ DOWNLOAD_STATE + " where " + key + " =?";
		openDataBase();
		Cursor c = sqLiteDatabase.rawQuery(sql, new String[] { value });
		boolean state = false;
		if (c == null) {
			return state;
		} else {
			if (c.getCount() > 0) {
				c.moveToFirst();
				state = c.getInt(c.getColumnIndex(DOWNLOAD_NAME[8])) > 0;
				c.close();
				return state;
			} else {
				c.close();
				return state;
			}
		}

	}

	/**
	 * Returns every download row, never null. localUrl is not copied into MusicData. Unlike most
	 * queries, this uses sqLiteDatabase without openDataBase().
	 */
	public List<MusicData> selectState() {
		List<MusicData> stateList = new ArrayList<MusicData>();
		String sql = "select * from " + DOWNLOAD_STATE;
		Cursor c = sqLiteDatabase.rawQuery(sql, null);
		if (c == null) {
			return stateList;
		} else {
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					MusicData data = new MusicData();
					data.setZjId(c.getString(c.getColumnIndex(DOWNLOAD_NAME[0])));
					data.setId(c.getString(c.getColumnIndex(DOWNLOAD_NAME[1])));
					data.setZj(c.getString(c.getColumnIndex(DOWNLOAD_NAME[2])));
					data.setTitle(c.getString(c.getColumnIndex(DOWNLOAD_NAME[3])));
					data.setFileSize(c.getLong(c
							.getColumnIndex(DOWNLOAD_NAME[5])));
					data.setImg(new String(c.getBlob(c
							.getColumnIndex(DOWNLOAD_NAME[6]))));
					data.setZjImg(new String(c.getBlob(c
							.getColumnIndex(DOWNLOAD_NAME[7]))));
					data.setState(c.getInt(c
							.getColumnIndex(DOWNLOAD_NAME[8])) > 0);
					data.setUrl(new String(c
							.getBlob(c.getColumnIndex(DOWNLOAD_NAME[9]))));
					stateList.add(data);
					c.moveToNext();
				}
				c.close();
				return stateList;
			} else {
				c.close();
				return stateList;
			}
		}
	}

	public List<MusicData> selectStateByState(boolean state) {
		List<MusicData> stateList = new ArrayList<MusicData>();
		String sql = "select * from" + " " + DOWNLOAD_STATE + " where "
				+ DOWNLOAD_NAME[8] + " =?";
		// The text "1" or "0" still matches the INTEGER state column, because SQLite converts it
		// by the column's integer affinity before comparing.
		Cursor c = sqLiteDatabase.rawQuery(sql, new String[] { state ? "1" : "0" });
		if (c == null) {
			return stateList;
		} else {
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					MusicData data = new MusicData();
					data.setZjId(c.getString(c.getColumnIndex(DOWNLOAD_NAME[0])));
					data.setId(c.getString(c.getColumnIndex(DOWNLOAD_NAME[1])));
					data.setZj(c.getString(c.getColumnIndex(DOWNLOAD_NAME[2])));
					data.setTitle(c.getString(c.getColumnIndex(DOWNLOAD_NAME[3])));
					data.setFileSize(c.getLong(c
							.getColumnIndex(DOWNLOAD_NAME[5])));
					data.setImg(new String(c.getBlob(c
							.getColumnIndex(DOWNLOAD_NAME[6]))));
					data.setZjImg(new String(c.getBlob(c
							.getColumnIndex(DOWNLOAD_NAME[7]))));
					data.setState(c.getInt(c
							.getColumnIndex(DOWNLOAD_NAME[8])) > 0);
					data.setUrl(new String(c
							.getBlob(c.getColumnIndex(DOWNLOAD_NAME[9]))));
					stateList.add(data);
					c.moveToNext();
				}
				c.close();
				return stateList;
			} else {
				c.close();
				return stateList;
			}
		}
	}

	/**
	 * Returns only the finished rows (state 1) of one album, each wrapped in a LocalAudioData.
	 */
	public List<LocalAudioData> selectStateByZjId(String zjId) {
		List<LocalAudioData> stateList = new ArrayList<LocalAudioData>();
		String sql = "select * from" + " " + DOWNLOAD_STATE + " where "
				+ DOWNLOAD_NAME[0] + " =? and " + DOWNLOAD_NAME[8] + " =?";
		Cursor c = sqLiteDatabase.rawQuery(sql, new String[] { zjId, "1" });
		if (c == null) {
			return stateList;
		} else {
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					MusicData mdata = new MusicData();
					LocalAudioData data = new LocalAudioData();
					mdata.setZjId(c.getString(c.getColumnIndex(DOWNLOAD_NAME[0])));
					mdata.setId(c.getString(c.getColumnIndex(DOWNLOAD_NAME[1])));
					mdata.setZj(c.getString(c.getColumnIndex(DOWNLOAD_NAME[2])));
					mdata.setTitle(c.getString(c.getColumnIndex(DOWNLOAD_NAME[3])));
					mdata.setFileSize(c.getLong(c
							.getColumnIndex(DOWNLOAD_NAME[5])));
					mdata.setImg(new String(c.getBlob(c
							.getColumnIndex(DOWNLOAD_NAME[6]))));
					mdata.setZjImg(new String(c.getBlob(c
							.getColumnIndex(DOWNLOAD_NAME[7]))));
					mdata.setState(c.getInt(c
							.getColumnIndex(DOWNLOAD_NAME[8])) > 0);
					mdata.setUrl(new String(c
							.getBlob(c.getColumnIndex(DOWNLOAD_NAME[9]))));
					data.setData(mdata);
					stateList.add(data);
					c.moveToNext();
				}
				c.close();
				return stateList;
			} else {
				c.close();
				return stateList;
			}
		}
	}

	/**
	 * Groups by the distinct (zjId, zjName, zjImg) triple, so an album whose rows differ in name
	 * or image appears more than once. Returns null, not an empty list, when the table is empty.
	 */
	public List<LocalSp> selectStateGroupByZj() {
		List<LocalSp> mList = null;
		String sql = "select distinct " + DOWNLOAD_NAME[0] + "," + DOWNLOAD_NAME[2]
				+ "," + DOWNLOAD_NAME[7] + " from " + DOWNLOAD_STATE;
		openDataBase();
		Cursor c = sqLiteDatabase.rawQuery(sql, null);
		if (c == null) {
			return mList;
		} else {
			if (c.getCount() > 0) {
				mList = new ArrayList<LocalSp>();
				c.moveToFirst();
				while (!c.isAfterLast()) {
					LocalSp sp = new LocalSp();
					sp.setId(c.getString(c.getColumnIndex(DOWNLOAD_NAME[0])));
					sp.setName(c.getString(c.getColumnIndex(DOWNLOAD_NAME[2])));
					sp.setImg(new String(c.getBlob(c
							.getColumnIndex(DOWNLOAD_NAME[7]))));
					mList.add(sp);
					c.moveToNext();
				}
				c.close();
				return mList;
			} else {
				c.close();
				return mList;
			}
		}
	}

	// 根据audioId删除本地文件
	public int deleteDownStateByAudioId(String audioId) {
		// Deletes only the file named by the first matching row's localUrl, leaves the row in
		// place, and always returns 0. The row can be removed afterwards by FileListener's DELETE
		// handling when the file lies in the watched folder.
		String sql = "select " + DOWNLOAD_NAME[4] + " from "
				+ DOWNLOAD_STATE + " where " + DOWNLOAD_NAME[1] + " =?";
		openDataBase();
		Cursor c = sqLiteDatabase.rawQuery(sql, new String[] { audioId });
		if (c == null) {
			return 0;
		} else {
			if (c.getCount() > 0) {
				c.moveToFirst();
				String path = c.getString(0);
				deleteLocalFileByPath(path);
			}
			c.close();
			return 0;
		}


	}

	public int deleteDownStateByZjId(String zjId) {
		// The paths are read before the rows are deleted, because afterwards the query would find
		// nothing. The files are then removed on a background thread, and the method returns the
		// number of rows deleted.
		List<String> delList = getLocalUrlList(zjId);
		int i = deleteDownStateById(DOWNLOAD_NAME[0], zjId);
		deleteLocalFileByPath(delList);
		return i;
	}
	public int deleteDownStateByZjId(String zjId,boolean state) {
		// Same as the one-argument version, but only rows whose state equals state lose both their
		// row and their file.
		List<String> delList = getLocalUrlList(zjId,state);
		int i = deleteDownStateById(DOWNLOAD_NAME[0], zjId,state);
		deleteLocalFileByPath(delList);
		return i;
	}

	/**
	 * Deletes only a regular file. It returns false for a missing path or a directory, and
	 * otherwise returns the result of File.delete().
	 */
	public boolean deleteLocalFileByPath(String path) {
		File file = new File(path);
		if (file.exists()) {
			if (file.isFile()) {
				return file.delete();
			}
		}
		return false;
	}
	/**
	 * Runs on a new thread and returns at once. A null list, missing paths and directories are
	 * skipped without error.
	 */
	private void deleteLocalFileByPath(final List<String> delList){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (delList != null) {
					for (String path : delList) {
						File f = new File(path);
						if (f.exists()) {
							if(f.isFile()){
								f.delete();
							}
						}
					}
				}
			}
		}).start();

	}

	/**
	 * Returns the absolute paths of the regular files directly inside dirPath, without entering
	 * subfolders. Returns null when the folder is missing, is not a directory, or lists nothing.
	 */
	private List<String> getFileName(String dirPath) {
		List<String> mList = null;
		File dir = new File(dirPath);
		if (dir.exists()) {
			if (dir.isDirectory()) {
				File[] files = dir.listFiles();
				if (files != null && files.length > 0) {
					mList = new ArrayList<String>();
					for (File f : files) {
						if (f.isFile())
							mList.add(f.getAbsolutePath());
					}
				}
			}
		}
		return mList;
	}

	/**
	 * Returns every stored localUrl, or null when the table is empty.
	 */
	private List<String> getLocalUrlList() {
		List<String> localUrls = null;
		String sql = "select " + DOWNLOAD_NAME[4] + " from "
				+ DOWNLOAD_STATE;
		openDataBase();
		Cursor c = sqLiteDatabase.rawQuery(sql, null);
		if (c == null) {
			return localUrls;
		} else {
			if (c.getCount() > 0) {
				localUrls = new ArrayList<String>();
				c.moveToFirst();
				while (!c.isAfterLast()) {
					localUrls.add(c.getString(0));
					c.moveToNext();
				}
				c.close();
				return localUrls;
			} else {
				c.close();
				return localUrls;
			}
		}
	}

	private List<String> getLocalUrlList(String zjId) {
		List<String> localUrls = null;
		String sql = "select " + DOWNLOAD_NAME[4] + " from "
				+ DOWNLOAD_STATE + " where " + DOWNLOAD_NAME[0] + " =?";
		openDataBase();
		Cursor c = sqLiteDatabase.rawQuery(sql, new String[]{zjId});
		if (c == null) {
			return localUrls;
		} else {
			if (c.getCount() > 0) {
				localUrls = new ArrayList<String>();
				c.moveToFirst();
				while (!c.isAfterLast()) {
					localUrls.add(c.getString(0));
					c.moveToNext();
				}
				c.close();
				return localUrls;
			} else {
				c.close();
				return localUrls;
			}
		}
	}
	private List<String> getLocalUrlList(String zjId,Boolean state) {
		List<String> localUrls = null;
		String sql = "select " + DOWNLOAD_NAME[4] + " from "
				+ DOWNLOAD_STATE + " where " + DOWNLOAD_NAME[0] + " =? and " + DOWNLOAD_NAME[8] + " =?";
		openDataBase();
		Cursor c = sqLiteDatabase.rawQuery(sql, new String[]{zjId,state?"1":"0"});
		if (c == null) {
			return localUrls;
		} else {
			if (c.getCount() > 0) {
				localUrls = new ArrayList<String>();
				c.moveToFirst();
				while (!c.isAfterLast()) {
					localUrls.add(c.getString(0));
					c.moveToNext();
				}
				c.close();
				return localUrls;
			} else {
				c.close();
				return localUrls;
			}
		}
	}
	/**
	 * Returns null when the folder holds no files. Otherwise it returns the stored localUrls that
	 * are not among the folder's absolute paths; for example, folder {/d/a} and rows {/d/a, /d/b}
	 * give [/d/b]. When the table has no rows, it returns all the folder's files instead. Paths
	 * are compared as exact strings.
	 */
	private List<String> getDelList(String dirPath) {
		List<String> fList = getFileName(dirPath);
		if (fList != null && fList.size() > 0) {
			System.out.println("得到文件目录");
			List<String> delList;
			List<String> localUrls = getLocalUrlList();
			if (localUrls != null && localUrls.size() > 0) {
				delList = new ArrayList<String>();
				System.out.println("得到数据文件目录");
				for (String localUrl : localUrls) {
					if (!fList.contains(localUrl)) {
						delList.add(localUrl);
					}
				}
			} else {
				delList = fList;
			}
			return delList;

		} else {
			return null;
		}

	}

	/**
	 * Deletes, in one transaction, every row whose localUrl is in the list from getDelList. If an
	 * exception is thrown, it is swallowed and the transaction ends without being marked
	 * successful. Afterwards each listed path that still exists as a file is deleted.
	 */
	public int deleteDownStateByDirName(String dirPath) {
		System.out.println("开始删除文件");
		int result = 0;
		List<String> fList = getDelList(dirPath);
		if (fList != null && fList.size() > 0) {
			openDataBase();
			sqLiteDatabase.beginTransaction();
			try {
				for (String fileName : fList) {
					// Returns the sum of the rows deleted for each path.
					result += deleteDownStateByFileName(fileName);
				}
				sqLiteDatabase.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				sqLiteDatabase.endTransaction();
			}
			deleteLocalFileByPath(fList);
		}

		return result;
	}

	/**
	 * Matches the full stored localUrl exactly.
	 */
	private int deleteDownStateByFileName(String fileName) {
		return deleteDownStateById(DOWNLOAD_NAME[4], fileName);
	}

	private int deleteDownStateById(String key, String value) {
		return sqLiteDatabase.delete(DOWNLOAD_STATE, key + " =?",
				new String[] { value });
	}
	/**
	 * The state is bound as "1" or "0", the same as the stored integer flag.
	 */
	private int deleteDownStateById(String key, String value,boolean state) {
		return sqLiteDatabase.delete(DOWNLOAD_STATE, key + " =? and "+DOWNLOAD_NAME[8]+" =?",
				new String[] { value , state?"1":"0"});
	}
	/**
	 * Also called by FileListener when the watched folder itself is deleted.
	 */
	public void clearDownState() {
		openDataBase();
		String sql = "delete from " + DOWNLOAD_STATE;
		sqLiteDatabase.execSQL(sql);
	}

	public boolean isAdded() {
		return isAdd;
	}

	/**
	 * Reads the unfinished rows (state 0), and the cast holds because selectStateByState builds an
	 * ArrayList. The hand-off is skipped whenever DownLoadFragment.downloadingDeleting is set.
	 */
	private void loadDownloadData() {
		ArrayList<MusicData> unfinished = (ArrayList<MusicData>) selectStateByState(false);
		if (unfinished != null) {
			isAdd = true;
			// DownloadHelper gets true as its first flag only when Tools.is3G is false and the
			// auto-download setting is on, and false otherwise.
			if (!Tools.is3G(mContext) && Tools.getAutoDownloadState(mContext)) {
				if(!DownLoadFragment.downloadingDeleting)
				DownloadHelper.addDownloadAll(unfinished, true,true);
			} else {
				if(!DownLoadFragment.downloadingDeleting)
				DownloadHelper.addDownloadAll(unfinished, false,true);
			}
			isAdd = false;
		}
	}
	
	/**
	 * Like selectZJCount(), but SQL LIMIT keeps only the i newest albums. The limit applies before
	 * albums without episodes are skipped, so for example i = 5 with two empty albums returns 3. A
	 * negative i sets no limit in SQLite.
	 */
	public List<HistoryData> selectZJCount(int i) {
		System.out.println("开始查找=====");
		openDataBase();
		List<HistoryData> zjList = new ArrayList<HistoryData>();
		String sql = "select * from " + HISTORY_ZJ_TABLE + " order by "+HISTORY_ZJ_NAME[4]+" DESC limit " +i;
		Cursor c = sqLiteDatabase.rawQuery(sql, null);
		if (c == null || c.getCount() <= 0) {
			System.out.println("c is null");
			if (c != null){
				System.out.println("count is 0");
				c.close();
			}
			return zjList;
		} else {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				HistoryData history = new HistoryData();
				history.setZjId(c.getString(c.getColumnIndex(HISTORY_ZJ_NAME[0])));
				history.setZjName(c.getString(c
						.getColumnIndex(HISTORY_ZJ_NAME[1])));
				history.setZjImg(new String(c.getBlob(c
						.getColumnIndex(HISTORY_ZJ_NAME[3]))));
				String[] audio = selectNewAudioName(c.getString(c
						.getColumnIndex(HISTORY_ZJ_NAME[0])));
				if (audio == null || audio.length <= 0) {
					c.moveToNext();
					continue;
				}
				history.setAudioName(audio[0]);

				history.setImg(audio[1]);
				zjList.add(history);
				c.moveToNext();
				System.out.println("===zjImg==="+history.getZjImg());

			}
			c.close();
			return zjList;

		}
	}
}
