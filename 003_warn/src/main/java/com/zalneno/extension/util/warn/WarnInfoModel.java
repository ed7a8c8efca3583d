/*
 * Table model for warning detail rows, with six fixed columns: time, queue count, error rate,
 * average timeout, total trades and successful trades.
 */
package com.zalneno.extension.util.warn;

import javax.swing.table.DefaultTableModel;

/**
 * 告警明细的表格模型：每行为 warningDetail.log 的一条记录，列名与 getModel() 相同。
 */
public class WarnInfoModel extends DefaultTableModel {
	static final String[] COLUMN_NAMES = { "时间", "队列数", "错误率", "超时平均时间", "交易总数", "成功笔数" };

	public WarnInfoModel(String[][] rows) {
		super(rows, COLUMN_NAMES);
	}
}
