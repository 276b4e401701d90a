/*
 * Named key-value store for one unit, together with its listener names and a reply mechanism.
 * Every set, and every get of a value that is present, calls invokeReply, which sends the value as
 * a command to each target that setReply registered for that name. Listener flags and reply tables
 * live in the same map under derived keys such as "name.UnitInterfaceListener", "name.ReplyToLst"
 * and "name.ReplyKeyHash", so these keys also appear in the name list.
 */
package jp.brisarex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import jp.brisarex.jpcommand.JpCommand;

public class UnitDetailBean implements Serializable{

  private static final long serialVersionUID = 1115852538180086175L;
  private HashMap<String, Object> UnitObject = new HashMap<String,Object>();
  /**
   * Names in the order they were first set, used by the index-based getters; remove does not
   * shorten this list.
   */
  private List<String> listDataName = new ArrayList<String>();
  private LinkedList<Object> lstUnit = new LinkedList<Object>();

  /**
   * 登録されているユニットのデータをリストで返します。<BR>
   *
   * @param なし
   * @return List<String>
   */
  public List<String> getDataList() {
    return this.listDataName;
  }

  /**
   * ユニットに情報をセットします。<BR>
   * すでに記憶されている情報ならば上書きされます。
   *
   * @param String strDataName
   * @param Object objUnit
   * @return なし
   */
  public void set( String strDataName ,Object objUnit) {
      // A name is appended only once, so setting it again keeps its position; remove() leaves the
      // name in the list.
      if( !listDataName.contains(strDataName)){
          listDataName.add(strDataName);
      }
      UnitObject.put(strDataName,objUnit);
      invokeReply(strDataName);
  }

  /**
   * An absent or null value returns null without firing replies; a value that is present fires
   * them before it is returned.
   */
  public Object get(String dataKeyName)  {
    if(UnitObject.get(dataKeyName) == null) return null;
    invokeReply(dataKeyName);
    return UnitObject.get(dataKeyName);
  }

  public void remove(String strUnitNM) {
    UnitObject.remove(strUnitNM);
  }

  /**
   * Index into the name list; a removed name yields null, and a negative index throws from
   * ArrayList.get.
   */
  public Object get(int intUnit) {
    if(intUnit >= listDataName.size()) return null;
    return UnitObject.get(listDataName.get(intUnit));
  }

  public void setString(String strUnitNM,String strValue){
    this.set(strUnitNM,strValue);
  }

  public void setValue(String strUnitNM,String strValue){
    this.setString(strUnitNM,strValue);
  }

  public String getString(String strUnitNM) {
    Object obj = get(strUnitNM);
    if(obj == null) return null ;
    if(obj instanceof String) return (String) obj;
    return null;
  }

  public void setboolean(String strUnitNM,boolean boolValue){
    this.set(strUnitNM,new Boolean(boolValue));
  }

  public void setValue(String strUnitNM,boolean boolValue){
    this.set(strUnitNM,new Boolean(boolValue));
  }

  /**
   * Absent or non-Boolean values, including the string "true", read as false.
   */
  public boolean getboolean(String strUnitNM) {
    Object obj = get(strUnitNM);
    if(obj == null) return false ;
    if(obj instanceof Boolean) return ((Boolean) obj).booleanValue();
    return false;
  }

  public int getUnitListenerSize() {
    return lstUnit.size();
  }

  public Object getUnitListener(int intAction){
    return lstUnit.get(intAction);
  }

  public void addUnitListener(String strUnitNM){
    // removeUnitListener stores false, which is not null, so a name that has been removed cannot
    // be added again through this method.
    if(this.get(strUnitNM+".UnitInterfaceListener") != null) return; //既に登録済みなら復活しない
    this.set(strUnitNM+".UnitInterfaceListener" , true);
    lstUnit.add(strUnitNM);
  }

  public void removeUnitListener(String strUnitNM)
  {
    this.set(strUnitNM+".UnitInterfaceListener", false);
    lstUnit.remove(strUnitNM);
  }

  public void setDaemon(boolean boolValue){
    this.setValue("Daemon" ,boolValue) ;
  }

  public boolean isDaemon(){
    return this.getboolean("Daemon") ;
  }

	/**
	 * Example: setReply("count","ui","label") stores the list [ui] under "count.ReplyToLst" and
	 * the map {"count.Reply.ui": "label"} under "count.ReplyKeyHash". A later call for the same
	 * target only replaces its key, and a new target is appended. Failures, such as a value of the
	 * wrong type under the list key, are only logged.
	 */
	public void setReply( String strUnitValueNM ,String strReplyTo, String strReplyKey ){
		try{
			if(this.get(strUnitValueNM+ ".ReplyToLst") == null ){
				LinkedList<String> ReplyToLst = new LinkedList<String>();
				ReplyToLst.add(  strReplyTo);
				HashMap<String, String> ReplyKeyHash = new HashMap<String, String>() ;
				ReplyKeyHash.put(strUnitValueNM+".Reply." +strReplyTo ,strReplyKey);

				this.set(strUnitValueNM+".ReplyToLst" , ReplyToLst);
				this.set(strUnitValueNM+ ".ReplyKeyHash" , ReplyKeyHash );

			}else{
				LinkedList<Object> ReplyToLst = ( LinkedList<Object> ) this.get(strUnitValueNM + ".ReplyToLst");
				HashMap<String, String> ReplyKeyHash = (HashMap<String, String>) this.get(strUnitValueNM + ".ReplyKeyHash");

        String strKey = ReplyKeyHash.get(strUnitValueNM+".Reply." + strReplyTo);
        if(strKey != null){
          ReplyKeyHash.put(strUnitValueNM + ".Reply." +strReplyTo ,strReplyKey);
        }else{
          ReplyKeyHash.put(strUnitValueNM + ".Reply." +strReplyTo ,strReplyKey);
          ReplyToLst.add(  strReplyTo);
        }
			}
		}catch(Exception e){
			LogPrint.setLogPrint(e.getMessage(),"E");
		}
	}

	public boolean invokeReply( String unitValueNM ){
	    boolean result = false;
      Throwable t = new Throwable();
      // Frame 0 is this method and frame 1 is its caller (set or get), so frame 2 is the method
      // that called that one: setString gives "setString" and getString gives "getString".
      StackTraceElement element = t.getStackTrace()[2];
      String methodName = element.getMethodName();
	   	try{
          String strReplyKey = null ;
		      LinkedList<String> lstReplyTo = (LinkedList<String>) UnitObject.get(unitValueNM + ".ReplyToLst");
		      if(lstReplyTo != null ){
    				HashMap<String,String> hashReplyKey = (HashMap<String, String>) UnitObject.get(unitValueNM + ".ReplyKeyHash");
    				// A target list without its key map ends the call with false; when there is no
    				// list at all, the result is true.
    				if(hashReplyKey == null) return result ;

            // A target without its own key gets the value name.
            for(String strReplyTo : lstReplyTo) {
            		strReplyKey = hashReplyKey.get( unitValueNM + ".Reply." + strReplyTo);
              if(strReplyTo != null){
                Object objJpRet;
                // A stored "name.ReplyValue" is sent in place of the current value.
                if(UnitObject.get(unitValueNM + ".ReplyValue") != null){
                  objJpRet = UnitObject.get(unitValueNM + ".ReplyValue");
                }else{
                    objJpRet = UnitObject.get(unitValueNM);
                }
                if(strReplyKey == null) strReplyKey = unitValueNM ;

                String strExecMethod = "setValue";
                // A caller name containing "set" is reused as the target method, and any other
                // caller name leads to setValue. With the reply above, setString("count","5") runs
                // ui.setString with key label and value 5, each formatted by
                // JpCommand.getParamWord.
                if(methodName.indexOf("set") >= 0){
                    strExecMethod = methodName;
                }
                // The strings "true" and "false" are sent as Boolean values.
                if("true".equals(objJpRet)) objJpRet = new Boolean(true);
                if("false".equals(objJpRet)) objJpRet = new Boolean(false);
                String strCommand = strReplyTo + "."+strExecMethod+"("+ JpCommand.getParamWord(strReplyKey) +","
                                                               + JpCommand.getParamWord(objJpRet) + ");";
            	  LogPrint.setLogPrint("JpCommand :: 実行" ,"リプライの発行："+strReplyTo +"::"+strReplyKey,"D");
              	JpDetailBean.JpCommandRunning(strCommand);
              }
            }
		      }
          result = true;
	    }catch(Exception e){
      // Any exception gives false, and the error is logged together with each of its stack frames.
      result = false ;
      LogPrint.setLogPrint("JpCommand :: 実行" ,"リプレイ実行が失敗しました。"+e.getMessage(),"E");
      StackTraceElement[] stack = e.getStackTrace();
      for(int i = 0; i < stack.length; i++)    {
          LogPrint.setLogPrint(e.getClass().getName(),stack[i].toString(),"E");
      }
    }
    return result ;
	}

  	/**
  	 * Counts every name ever set, including derived keys and names that were removed.
  	 */
  	public int size(){
  		return listDataName.size();
  	}


	public String getUnitName(int intUnit){
  		if(intUnit >= listDataName.size()) return null;
  		return listDataName.get(intUnit);
  	}

	public void setUnitNM(String tmpUnitNM){
		this.setString("ThisUnitName", tmpUnitNM );
	};

	/**
	 * A value that is not a String makes the cast throw; the exception is caught and null is
	 * returned.
	 */
	public String getUnitNM(){ try{ return (String) this.get("ThisUnitName") ; }catch(Exception e){ return null; } }

}
