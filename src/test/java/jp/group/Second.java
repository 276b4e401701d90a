package jp.group;

import jp.brisarex.UnitBaseCtrl;
import jp.calc.Calc;

/** A plug-in unit for the jar tests, in the group of calc.jar: it uses Calc from the other jar. */
public class Second extends UnitBaseCtrl {
	private static final long serialVersionUID = 1L;

	public void seeFirst() {
		System.out.println("second sees " + Calc.class.getSimpleName());
	}

	@Override
	public void doAction() {
	}

	@Override
	public void UnitInterfaceListener(String strKeyWord) {
	}
}
