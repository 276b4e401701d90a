package jp.calc;

import jp.brisarex.JpDetailBean;
import jp.brisarex.UnitBaseCtrl;

/** A plug-in unit for the jar tests; built into calc.jar by the test. */
public class Calc extends UnitBaseCtrl {
	private static final long serialVersionUID = 1L;

	public Calc() {
		JpDetailBean.getUnitDetail(this).setString("UnitName", "Calc");
	}

	public void show(String value) {
		System.out.println("calc " + value);
	}

	@Override
	public void doAction() {
	}

	@Override
	public void UnitInterfaceListener(String strKeyWord) {
	}
}
