/*
 * Provides static decoders for compact JSON arrays shaped as [typeCode, payload].
 * getPointReference picks a point class by the code. getGeomReference accepts only the address and
 * id kinds. loadDetailInfo turns a detail array into a typed object and passes it to the
 * receiver's setDetail.
 */
package com.bradeto.mapapi.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ParsingHelper {

	public static PointReference getPointReference(JSONArray json) throws Exception {
		PointReference pointRef;
		int geomType = json.getInt(0);
		// The payload must be a JSON array even before the type code is checked, or getJSONArray
		// throws.
		JSONArray prJson = json.getJSONArray(1);
		if ( geomType == PointReference.MAP_POINT_TYPE ) { 
			pointRef = MapPoint.load(prJson);
		} else if (geomType == PointReference.LAT_LON_POINT_TYPE) { 
			pointRef = MLatLonPoint.load(prJson);
		} else if ( geomType == PointReference.ADDRESS_GEOM_TYPE ) { 
			pointRef = AddressGeomReference.load(prJson);
		} else if (geomType == PointReference.ID_GEOM_TYPE) { 
			pointRef = IdGeomReference.load(prJson);
		} else {
			throw new Exception("Unknown geometry reference type");
		}
		return pointRef;
	}

	/**
	 * Map-point and lat/lon codes are rejected here, unlike in getPointReference.
	 */
	public static GeomReference getGeomReference(JSONArray json) throws Exception {
		GeomReference geomRef;
		int geomType = json.getInt(0);
		JSONArray jsonRef = json.getJSONArray(1);

		if (geomType == PointReference.ADDRESS_GEOM_TYPE) { 
			geomRef = AddressGeomReference.load(jsonRef);
		} else if (geomType == PointReference.ID_GEOM_TYPE) { 
			geomRef = IdGeomReference.load(jsonRef);
		} else {
			throw new Exception("Unknown geometry reference type");
		}
		
		return geomRef;
	}

	public static void loadDetailInfo(DetailReceiver overlay, JSONArray jsonSet, InfoObject.InfoObjectType objectType, int id) throws Exception {
		int detailType = jsonSet.getInt(0); 
		Object detail = null;
		if ( detailType == 2 ) {	// value list
			// Each entry is a [label, value, typeCode] triple, and a short or wrongly typed entry
			// throws.
			JSONArray jsonValues = jsonSet.getJSONArray(1);
			int nValues = jsonValues.length();
			List<DetailValue> detailValues = new ArrayList<DetailValue>(nValues);
			for ( int i = 0; i < nValues; i++ ) {
				JSONArray jsonValueSet = jsonValues.getJSONArray(i);
				DetailValue dv = new DetailValue();
				dv.label = jsonValueSet.getString(0);
				dv.value = jsonValueSet.getString(1);
				dv.type = DetailValue.Type.deserializeType(jsonValueSet.getInt(2));
				detailValues.add(dv);
			}
			detail = detailValues;
		}
		else if ( detailType == 3 ) {	// html
			detail = jsonSet.getString(1);
		}
		else if ( detailType == 4 ) {	// url
			detail = jsonSet.getString(1);
		}
		else if ( detailType == 5 ) {
			detail = jsonSet.getString(1);
		}
		else if ( detailType == 1 ) { // standard  detail info 
			if ( id > 0 && objectType != InfoObject.InfoObjectType.INVALID ) {
				detail = new InfoObject.StandardDetailInfo(objectType, id);
			}
			else {
				// no detail specified
				detailType = 0;
				detail = null;
			}
		}
		else if ( detailType == -1 ) {
			detail = null;
		}
		else {
			// no detail specified
			detailType = 0;
			detail = null;
		}

		overlay.setDetail(detailType, detail);
	}

}
