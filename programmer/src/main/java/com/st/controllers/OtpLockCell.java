package com.st.controllers;

import com.st.models.OtpRegister;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;

/*
 * Cell of the OTP table's lock column: a check box on each word row. A word already locked
 * shows checked and can't be changed; checking another word queues it for the lock command
 * sent on apply.
 */
public class OtpLockCell extends TreeTableCell<OtpRegister, String> {
	private final OtpWindowController controller;
	private final CheckBox checkBox = new CheckBox();

	public OtpLockCell(OtpWindowController controller) {
		this.controller = controller;
		checkBox.setOnAction(event -> {
			TreeItem<OtpRegister> reg = controller.otpPartitionTable.getTreeItem(getIndex());
			if (reg == null) {
				return;
			}
			String word = reg.getValue().getOtpWord();
			if (checkBox.isSelected()) {
				controller.setWriteOtpLockWords.add(word);
				reg.getValue().setOtpLock("Yes");
			} else {
				controller.setWriteOtpLockWords.remove(word);
				reg.getValue().setOtpLock("No");
			}
		});
	}

	@Override
	public void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		setText(null);
		TreeItem<OtpRegister> reg = empty ? null : controller.otpPartitionTable.getTreeItem(getIndex());
		if (reg == null || reg.getValue().isField() || item == null || item.isEmpty()) {
			setGraphic(null);
			return;
		}
		String name = reg.getValue().getOtpName().toLowerCase();
		boolean bLocked = controller.checkProgrammingLockStatus(reg.getValue().getOtpStatus()) == 1;
		checkBox.setSelected(bLocked || item.equals("Yes") || controller.setWriteOtpLockWords.contains(reg.getValue().getOtpWord()));
		checkBox.setDisable(bLocked || controller.isAllLock || name.equals("reserved") || name.equals("global"));
		setGraphic(checkBox);
	}
}
