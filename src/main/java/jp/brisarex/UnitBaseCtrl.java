/*
 * Abstract base for units that holds each unit's UnitDetailBean and forwards command strings to
 * JpDetailBean.JpCommandRunning; subclasses supply doAction and UnitInterfaceListener.
 */
package jp.brisarex;

import java.io.Serializable;

public abstract class UnitBaseCtrl implements Serializable,UnitBaseImpl{
	private static final long serialVersionUID = 3567356422540694646L;
	private UnitDetailBean MyUnitUdb = null ;

    public static Object JpCommandRunning(String strCommand){
		return JpDetailBean.JpCommandRunning(strCommand);
	}

    public static void JpRunning(String strCommand) { //簡略化
        JpCommandRunning(strCommand);
    }

	public void setUnitDetail(UnitDetailBean tmpUdb){
		this.MyUnitUdb = tmpUdb ;
	}

  /**
   * Creates an empty detail bean when none was set, so this never returns null.
   */
  public UnitDetailBean getUnitDetail(){
  	if(MyUnitUdb == null) MyUnitUdb = new UnitDetailBean() ;
  	  return MyUnitUdb;
  }

  protected void setUnitName(String tmpUnitname){
    JpDetailBean.getUnitDetail(this).setUnitNM(tmpUnitname);
   }

  protected String getUnitName(){
    return JpDetailBean.getUnitDetail(this).getUnitNM();
  }

	@Override
	abstract public void doAction();

	@Override
	abstract public void UnitInterfaceListener(String actionValue);
}
