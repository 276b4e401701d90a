/*
 * Forwards doAction and keyword notices to the unit at the tree path held in its UnitInformation.
 * That unit is looked up from the root on every call, so the proxy follows changes in the tree.
 * When nothing is found at the path, the call does nothing.
 */
package jp.brisarex;

import jp.brisarex.info.UnitInformation;

/**
 * 他のユニットの代理ユニットです。<BR>
 * インフォメーションのツリーパスが指すユニット(反映先)に、実行と通知を渡します。
 */
public class ProxyUnit extends UnitBaseCtrl {
	private static final long serialVersionUID = -4409436371722652380L;
	private UnitInformation info = null;

	public ProxyUnit() {
	}

	public ProxyUnit(UnitInformation info, String strUnitName) {
		setUnitInformation(info);
		setUnitName(strUnitName);
	}

	/**
	 * インフォメーションを保持し、Proxyパスの最後の名前をユニット名にします。
	 */
	public void setUnitInformation(UnitInformation info) {
		this.info = info;
		String strProxyPath = info.getProxyPath();
		if (strProxyPath != null) {
			// The name is the text after the last dot; for example, jp.common.calc gives calc. A
			// path with no dot is used whole.
			setUnitName(strProxyPath.substring(strProxyPath.lastIndexOf('.') + 1));
		}
	}

	public UnitInformation getUnitInformation() {
		return info;
	}

	/**
	 * 反映先ユニットのパスを返します。
	 */
	public String getStrReflectUnit() {
		return info.getTreePath();
	}

	@Override
	public void doAction() {
		UnitBaseImpl unit = getReflectUnit();
		if (unit != null) unit.doAction();
	}

	@Override
	public void UnitInterfaceListener(String strKeyWord) {
		UnitBaseImpl unit = getReflectUnit();
		if (unit != null) unit.UnitInterfaceListener(strKeyWord);
	}

	/**
	 * 反映先ユニットを返します。
	 * @return 無い場合はnull
	 */
	public UnitBaseImpl getReflectUnit() {
		return JpDetailBean.getInstance().getUnit(getStrReflectUnit());
	}
}
