/*
 * Holds the game's fixed content as static tables: texts looked up by id, help topics given as
 * parallel id lists, the menu labels, per-stage scroll parameters and the wave maps of each stage.
 * accessRecord stores one byte record per named phone record store. Everything is static, and the
 * callers index the tables directly.
 */
import javax.microedition.rms.RecordStore;

/**
 * The game's texts, help topics, menu entries and stage data, and the phone's record store.
 */
public class GameData {

	/** 界面文字，按编号读取；没有界面读取的编号为空 */
	private static final String[] texts = {
		/* 0 */ "按键",
		/* 1 */ "道具",
		/* 2 */ "武器",
		/* 3 */ "方向键移动，5键或确定键开关自动射击，9键放炸弹（每条命三颗），右软键暂停，左软键回到菜单。",
		/* 4 */ "帮助",
		/* 5 */ "大血瓶和小血瓶回复生命，星星换散射武器，火焰换火焰武器，金币加分，鞋子加快移动，炸弹加一颗炸弹。",
		/* 6 */ "按任意键继续",
		/* 7 */ "散射武器呈扇形发射星弹，火焰武器三路交替发射火焰；再吃到同一种武器就升一级。",
		null, null, null, null, null, null, null, null,
		/* 16 */ "返回",
		/* 17 */ "音效",
		null,
		/* 19 */ "确定",
		null,
		/* 21 */ "输入名字:",
		null, null, null,
		/* 25 */ "开",
		/* 26 */ "关",
	};

	/** 帮助标题和帮助内容的文字编号，一一对应 */
	public static final int[] helpTitles = { 0, 1, 2 };
	/**
	 * Must stay the same length as helpTitles: entry i is the body shown for title i.
	 */
	public static final int[] helpTexts = { 3, 5, 7 };

	/** 主菜单 */
	public static final String[] menuTexts = { "新游戏", "继续游戏", "排行榜", "帮助", "设置", "退出" };

	public static final int stageCount = 3;

	/** 每关：Boss标志，后景y，后景速度，中景y，中景速度，前景y，前景速度 */
	public static final int[][] stageParams = {
		{ 0, 0, 1, 120, 2, 188, 4 },
		{ 1, 0, 0, 140, 1, 196, 3 },
		{ 0, 0, 2, 100, 3, 190, 5 },
	};

	/**
	 * 关卡地图：每波第0行是开始前的帧数，其余每行为 {移动模式, 数量, 敌机类型[, 首次延迟(十帧)]}。
	 */
	private static final byte[][][][] levelMaps = {
		{
			{ { 20 }, { 1, 3, 0 }, { 3, 3, 0, 2 } },
			{ { 20 }, { 4, 3, 1 }, { 5, 3, 1, 2 } },
			{ { 20 }, { 2, 2, 3 }, { 8, 2, 2, 3 } },
			{ { 30 }, { 9, 1, 9 } },
		},
		{
			{ { 20 }, { 1, 3, 4 }, { 3, 3, 5, 2 } },
			{ { 20 }, { 8, 3, 6 }, { 2, 2, 2 } },
			{ { 30 }, { 10, 1, 10 } },
		},
		{
			{ { 20 }, { 4, 3, 7 }, { 5, 3, 8, 2 } },
			{ { 20 }, { 1, 2, 6 }, { 3, 2, 3 }, { 8, 2, 1, 3 } },
			{ { 30 }, { 12, 1, 12 }, { 13, 1, 13 } },
		},
	};

	public static String getText(int id) {
		// An id that has no text returns null, and an id past the end of the table throws.
		return texts[id];
	}

	public static String[] getTextList(int[] ids) {
		String[] list = new String[ids.length];
		for (int i = 0; i < ids.length; ++i) {
			list[i] = texts[ids[i]];
		}
		return list;
	}

	/** 第 stage 关（从1开始）的波次 */
	public static byte[][][] loadLevelMap(int stage) {
		// stage counts from 1, so stage 1 reads levelMaps[0]; stage 0 or a stage above stageCount
		// throws.
		return levelMaps[stage - 1];
	}

	/**
	 * Reads the one record stored under name (null when there is none), or stores data as that
	 * record.
	 */
	public static byte[] accessRecord(boolean read, byte[] data, String name) {
		byte[] record = null;
		try {
			// The store is created only when writing, so reading a store that does not exist
			// throws and the method returns null.
			RecordStore store = RecordStore.openRecordStore(name, !read);
			if (read) {
				if (store.getNumRecords() > 0) {
					// Record id 1 is the first record added to a new store, and it is the only one
					// this method ever writes.
					record = store.getRecord(1);
				}
			} else if (store.getNumRecords() > 0) {
				// A store that already has a record is overwritten in place, so it always keeps a
				// single record.
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		// Any failure in opening, reading or writing ends here: a read then gives null, and a
		// write changes nothing.
		return record;
	}
}
