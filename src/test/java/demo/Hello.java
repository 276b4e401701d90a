package demo;

import jp.brisarex.LogPrint;
import jp.brisarex.Simplex;
import jp.brisarex.UnitBaseCtrl;

/** A unit started from its own jar's manifest; its doAction logs its boot.args. */
public class Hello extends UnitBaseCtrl {
	private static final long serialVersionUID = 1L;

	public static void main(String[] args) {
		Simplex.main(new Hello(), args);
	}

	@Override
	public void doAction() {
		LogPrint.setLogPrint(this, "boot.args " + String.join(" ", (String[]) getUnitDetail().get("boot.args")), "I");
	}

	@Override
	public void UnitInterfaceListener(String strKeyWord) {
	}
}
