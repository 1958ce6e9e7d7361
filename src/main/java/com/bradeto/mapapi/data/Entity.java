/*
 * Describes a map entity parsed from JSON: ids, type, style name or override style, name, label
 * settings, address references and optional detail data. load reads the JSON once; detail data is
 * resolved through a DetailReceiverObject and can later be replaced by setDetail. getEntityLabel
 * builds a text, icon or image label for a given area depending on the label type, with text taken
 * from the label reference in preference to the name.
 */
package com.bradeto.mapapi.data;

import android.graphics.Paint;

import com.bradeto.mapapi.shape.RotRect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Entity implements InfoObject {
    private int                 entityId;
    private int                 chainId;
    private String              entityType;
    private String              styleName;
    private MStyle              overrideStyle;
    private String              name;
    
    private int                 labelType;
    private String              labelRef;
    
    /**
     * Zero with a null detail object is the state load sets when the d key is absent.
     */
    private int                 detailType = 0;
    private Object              detailObject = null;
    
    /**
     * Stays null when the JSON has no ia array, so callers of getAddressList must allow for null.
     */
    private List<EntityAddress> entityAddressList = null;
    private Drawing             drawing = null;
    
    @Override
    public String toString() {
        return this.getName();
    }
    
    public int getId() {
        return entityId;
    }
    
    public List<EntityAddress> getAddressList() {
        return entityAddressList;
    }
    
    public String getStyleName() {
        return styleName;
    }
    
    public MStyle getOverrideStyle() {
        return overrideStyle;
    }

    @Override
    public int getDetailType() {
        return detailType;
    }

    @Override
    public Object getDetailObject() {
        return detailObject;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * Requires id and t; chid and lt default to 0, and s, nm and lr default to null. Each ia
     * element is itself an array parsed by EntityAddress.load.
     */
    public static Entity load(JSONObject json) throws Exception {
        Entity entity = new Entity();
        entity.entityId = json.getInt("id");
        entity.chainId  = json.optInt("chid",0);
        entity.entityType = json.getString("t");
        entity.styleName = json.optString("s", null);
        if (json.has("os")) {
            JSONObject styleJSON = json.getJSONObject("os");
            entity.overrideStyle = MStyle.load(styleJSON);
        }
        JSONArray addressList = json.optJSONArray("ia");
        if (addressList != null) {
            int count = addressList.length();
            entity.entityAddressList = new ArrayList<EntityAddress>(count);
            for (int i = 0; i < count; i++) {
                entity.entityAddressList.add(EntityAddress.load(addressList.getJSONArray(i)));
            }
        }       
        entity.name = json.optString("nm",null);
        entity.labelType = json.optInt("lt",0);
        entity.labelRef = json.optString("lr", null);
        
        if (json.has("d")) {
        	JSONArray detailJson     = json.getJSONArray("d");
        	DetailReceiverObject dro = new DetailReceiverObject();
            // The receiver collects the detail type and object parsed from d, tagged with the
            // entity type and this entity's id; both are then copied onto the entity.
            ParsingHelper.loadDetailInfo(dro, detailJson, InfoObject.InfoObjectType.ENTITY, entity.getId());
            entity.detailType = dro.detailType;
            entity.detailObject = dro.detailObject;
        } else {
        	entity.detailType = 0;
        	entity.detailObject = null;
        }
        return entity;
    }

	void setDrawing(Drawing drawing) {
		this.drawing = drawing;
	}
	
	void setDetail(int detailType, Object detailObject) {
		this.detailType = detailType;
		this.detailObject = detailObject;
	}

    // Label types: 1 = text, 2 = icon, 3 = image
    LabelInfo getEntityLabel(RotRect labelArea, MapTheme mapThemes, Paint textPaint) {
        // Any label type other than 1, 2 or 3 returns null, as does a text label when both
        // labelRef and name are null.
        LabelInfo info = null;
        
        if (this.labelType == 1) {
            String labelText = this.getLabelText();
            if(labelText != null)
                info = TextLabelInfo.createTextLabel(labelText, labelArea, textPaint);
        }
        else if (this.labelType == 2) {            
            info = IconLabelInfo.createIconLabel(this.labelRef, labelArea, mapThemes);
        }
        else if (this.labelType == 3) {            
            info = ImageLabelInfo.createImageLabel(this.labelRef, labelArea);
        }
        return info;
    }
    
    String getLabelText() {
        // For text labels the label reference overrides the display name; e.g. name Lobby with
        // labelRef Main Lobby shows Main Lobby.
        return (this.labelRef != null) ? this.labelRef : this.name;
    }

}
