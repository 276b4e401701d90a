package jp.plain;

import jp.brisarex.UnitBaseCtrl;

/** A plug-in unit for the jar tests, found by its jar's file name (no manifest entries). */
public class plain extends UnitBaseCtrl {
	private static final long serialVersionUID = 1L;

	@Override
	public void doAction() {
	}

	@Override
	public void UnitInterfaceListener(String strKeyWord) {
	}
}
