/*
 * Pairs a numeric result code with a text description, and SUCESSFULL and FAIL name 0 and -1,
 * though any int is accepted. toString renders both, for example code=-1 description:timeout.
 */
package org.solbenex.common;

public class ResultMessage implements java.io.Serializable{
	public static final int SUCESSFULL = 0;
	public static final int FAIL = -1;
	private int resultCode;
	private String resultString = null;
	
	public ResultMessage(int resultCode,String resultString)
	{
		this.resultCode = resultCode;
		this.resultString = resultString;
	}
	public int getResultCode() {
		return resultCode;
	}
	public String getResultString() {
		return resultString;
	}
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	public void setResultString(String resultString) {
		this.resultString = resultString;
	}
	public String toString()
	{
		return "code="+resultCode+ " description:"+resultString;
	}
	
}
