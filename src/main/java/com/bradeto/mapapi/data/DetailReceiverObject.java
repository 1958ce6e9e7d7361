/*
 * Stores the last detail type and object it is given in public fields.
 */
package com.bradeto.mapapi.data;

class DetailReceiverObject implements DetailReceiver {
	public int detailType;
	public Object detailObject;
	@Override
	public void setDetail(int detailType, Object detailObject) {
		this.detailType = detailType;
		this.detailObject = detailObject;		
	}
}
