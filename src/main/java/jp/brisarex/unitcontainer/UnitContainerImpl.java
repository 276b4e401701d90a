/*
 * Declares a string event callback plus action and quit entry points on top of Terminable.
 */
package jp.brisarex.unitcontainer;

public interface UnitContainerImpl extends Terminable {
	
	public void UnitInterfaceListener(String strEvent) ;
	
    public void doAction() ;
    public void doQuit() ;

}
