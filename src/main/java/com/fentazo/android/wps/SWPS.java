/*
 * Estimates a device position from scanned Wi-Fi access points whose coordinates are known.
 * getPosition first sets the shared match_rate. validate_APs then clusters the APs by distance,
 * keeps the largest cluster and records the three strongest signals. qualify_ref_cell narrows that
 * cluster around a pilot point and writes a level into its first AP. calculate_centroid averages
 * what remains, weighting stronger signals more, and takes the level from that first AP.
 * Throughout, rssi is a magnitude as stored by Wap.setRSSI, so a smaller value means a stronger
 * signal, and distances are metres from Location.distanceBetween.
 */
package com.fentazo.android.wps;

import android.location.Location;

import com.fentazo.android.loc8rengine.Loc8rEngine;
import com.fentazo.android.loc8rengine.Loc8rLocation;

import java.util.ArrayList;

public class SWPS {
	/**
	 * Base radius in metres within which every member of a group in validate_APs must lie from a
	 * joining AP.
	 */
	public static int $max_wifi_travel_distance = 300;
	/**
	 * Metres added to that radius per seq step above 2, so seq 4 gives 300+25*2=350 and seq 0
	 * gives 250.
	 */
	public static int $seq_travel_distance = 25;
	/**
	 * Start value of ref_range in qualify_ref_cell; the small-cluster path only raises it and the
	 * grouped path only lowers it.
	 */
	public static int $qualify_ref_cell_ref_range = 300;
	/**
	 * Class-wide divisor for accuracy in calculate_centroid. Each getPosition call sets it before
	 * calculate_centroid reads it, and a rate of 0 is replaced by 1.
	 */
	private static double match_rate = 1;
	
	/**
	 * Returns true only if every AP in entries lies within ref_distance metres of central_point;
	 * an empty list gives false.
	 */
	public static boolean validate_group(ArrayList<Wap> entries, Wap central_point ,double ref_distance){
		boolean valid = true;
		if (!entries.isEmpty()){
			for (int i=0;i<entries.size();i++){
				Wap entry=entries.get(i);
				float[] result=new float[1];
				Location.distanceBetween(central_point.lat, central_point.lng, entry.lat, entry.lng, result);
				double distance=result[0];
				
				if(distance>ref_distance)
				{
					valid = false;
					return valid;
				}
			}
		}else{
			return false;
		}
		return valid;
	}
	
	//----------------------------------
	public static ArrayList<Wap> validate_APs(ArrayList<Wap> entries){
		// indexes of the three strongest APs (smallest rssi magnitude)
		int best_1 = -1;
		int best_2 = -1;
		int best_3 = -1;
		// 720 lies outside any latitude or longitude, so it marks that no AP has set the bounding
		// box yet.
		double lat_max= 720;
		double lng_max= 720;						// set special constant value ...
		double lat_min= 720;
		double lng_min= 720;	
		double area_distance=0;
		ArrayList<WapGroup> groups=new ArrayList<WapGroup>();
		// A single pass widens the bounding box, ranks the three lowest rssi values, and puts each
		// AP into the first group whose members are all within range of it.
		for (int i=0;i<entries.size();i++){
			Wap wap=entries.get(i);
			if(lat_max==720){
				lat_max=wap.lat;
				lng_max=wap.lng;
				lat_min=wap.lat;
				lng_min=wap.lng;
			}else{
				if(wap.lat>lat_max){
					lat_max=wap.lat;
				}else if(wap.lat<lat_min){
					lat_min=wap.lat;
				}
				if(wap.lng>lng_max){
					lng_max=wap.lng;
				}else if(wap.lng<lng_min){
					lng_min=wap.lng;
				}
			}
			// A lower or equal rssi pushes the earlier picks down one place, so on a tie the later
			// AP ranks higher.
			if(best_1==-1 || wap.rssi<=entries.get(best_1).rssi)
			{
				best_3=best_2;
				best_2=best_1;
				best_1=i;
			}else
			if(best_2==-1 || wap.rssi<=entries.get(best_2).rssi)
			{
				best_3=best_2;
				best_2=i;
			}else
			if(best_3==-1 || wap.rssi<=entries.get(best_3).rssi)
			{
				best_3=i;
			}
			
			if(groups.size()!=0){
				boolean valid=false;
				for (int j=0;j<groups.size();j++){
					WapGroup group=groups.get(j);
					// The range grows with the AP's seq; groups are tried in list order and the AP
					// joins the first one that passes.
					double valid_range=$max_wifi_travel_distance+$seq_travel_distance*(wap.seq-2);
					valid=validate_group(group.APs, wap,valid_range);
					if(valid){
						// Running mean: a group with count 2 at lat 10 gaining an AP at 13 moves
						// to (13+20)/3=11.
						group.lat=(wap.lat+group.count*group.lat)/(group.count+1);
						group.lng=(wap.lng+group.count*group.lng)/(group.count+1);
						group.count++;
						// Add wap into the original group
						group.APs.add(wap);
						break;
					}
					
				}
				if (!valid){
					WapGroup group = new WapGroup();
					group.lat=wap.lat;
					group.lng=wap.lng;
					group.count=1;
					group.APs.add(wap);
					groups.add(group);
				}
			}else{
				WapGroup group = new WapGroup();
				group.lat=wap.lat;
				group.lng=wap.lng;
				group.count=1;
				group.APs.add(wap);
				groups.add(group);
			}
		}
		// rss_array holds up to three APs, strongest first; qualify_ref_cell relies on that order.
		ArrayList<Wap> rss_array= new ArrayList<Wap>();
		if (best_1!=-1)
		{
			rss_array.add(entries.get(best_1));
		}
		if (best_2!=-1)
		{
			rss_array.add(entries.get(best_2));
		}
		if (best_3!=-1)
		{
			rss_array.add(entries.get(best_3));
		}
		if(lat_max!=720){
			float[] results=new float[1];
			// Diagonal of the bounding box in metres; it stays 0 for an empty list.
			Location.distanceBetween(lat_max, lng_max, lat_min, lng_min ,results);
			area_distance=results[0];
		}
		
		if (groups.size()>0)
		{
			// pick the group with the most APs
			int max_key=-1;
			int max_count=0;
			for (int i=0;i<groups.size();i++){
				WapGroup grp=groups.get(i);
				// Strict comparison keeps the earliest group on a tie.
				if(grp.count >max_count)
				{
					max_key=i;
					max_count=grp.count;		
				}
			}
			return qualify_ref_cell(groups.get(max_key).APs,rss_array,area_distance);
		}else
		{
			// Only reached for an empty input list, which getPosition turns into no location.
			return null;
		}
	}
	// divisor used for weighting: larger rssi magnitude (weaker signal) gives a larger divisor
	public static double rssi2w(int rssi)
	{
		// For example, rssi 50 gives 0.1, a weight of 10 in calculate_centroid, while rssi 72
		// gives 4, a weight of 0.25. Values of 100 and above keep 100.
		double power=100;
		if (rssi<=50)
		{
			power=0.1;
		}else if(rssi<=53){
			power=0.2;
		}else if(rssi<=55){
			power=0.3;
		}else if(rssi<=58){
			power=0.5;
		}else if(rssi<=60){
			power=1;
		}else if(rssi<=65){
			power=1.5;
		}else if(rssi<=70){
			power=2;
		}else if(rssi<=75){
			power=4;
		}else if(rssi<=80){
			power=8;
		}else if(rssi<=85){
			power=12;
		}else if(rssi<=90){
			power=20;
		}else if(rssi<100){
			power=50;
		}
		return power;
	}
	/**
	 * Returns null for a null or empty list, or when every AP sits at exactly 0,0, since those
	 * entries are skipped as having no position.
	 */
	public static Loc8rLocation calculate_centroid(ArrayList<Wap> entries_array){
	    double lat_add=0;
	    double long_add=0;
	    double acc_add=0;
	    double w_add=0;
	    double w=0;
	    int min_rssi=-1;
	    int max_rssi=-1;
	    Loc8rLocation location=null;
	    if (entries_array==null||entries_array.isEmpty()){
	    	return location;
	    }
	    int seq_index_count=0;
	    double cen_lat_min=0,cen_long_min=0,cen_lat_max=0,cen_long_max=0;
	    for (int i=0;i<entries_array.size();i++)
	    {
	    	Wap entry=entries_array.get(i);
    		if(entry.lat!=0||entry.lng!=0){
    			// weighted centroid, each AP weighted by 1/w
    			w=rssi2w(entry.rssi);
	    		// Example: rssi 50 at lat 10 (weight 10) and rssi 70 at lat 20 (weight 0.5) give
	    		// (100+10)/10.5, about 10.48.
	    		lat_add=lat_add+entry.lat/w;
	    		long_add=long_add+entry.lng/w;
	    		acc_add=acc_add+entry.acc/w;
		    	w_add=w_add+(1/w);
		    	if(min_rssi==-1||entry.rssi<min_rssi){
		    		min_rssi=entry.rssi;
		    	}
		    	if(max_rssi==-1||entry.rssi>max_rssi){
		    		max_rssi=entry.rssi;
		    	}
		    	seq_index_count++;
		    	if(entry.lat<cen_lat_min||cen_lat_min==0)
		    		cen_lat_min=entry.lat;
		    	if(entry.lng<cen_long_min||cen_long_min==0)
		    		cen_long_min=entry.lng;
		    	if(entry.lat>cen_lat_max||cen_lat_max==0)
		    		cen_lat_max=entry.lat;
		    	if(entry.lng<cen_long_max||cen_long_max==0)
		    		cen_long_max=entry.lng;
    		}
	    }
	    if (w_add!=0){
		    location=new Loc8rLocation();
		    location.setLatitude(lat_add/w_add);
		    location.setLongitude(long_add/w_add);
		    if(acc_add>0){
		    	float accuracy;
		    	accuracy=(float)(acc_add/w_add);
		    	// The weighted accuracy is divided by match_rate, so a rate below 1 widens it. The
		    	// result never drops below 10 metres, and 20 is used when no AP carries an
		    	// accuracy.
		    	accuracy=(float)(accuracy/match_rate);
		    	if(accuracy<10)
		    		accuracy=10;
		    	location.setAccuracy(accuracy);
		    }else{
		    	location.setAccuracy(20);
		    }
		    location.setProvider("W");
		    location.setTime(Loc8rEngine.getCurrentTimeStampGMT());
		    // The first entry's lvl, which qualify_ref_cell has already written.
		    location.setLevel(get_level(entries_array));
		    // the satellite number field carries the smallest rssi magnitude
		    location.setSatNumber(min_rssi);
		}
		return location;
	}
	/**
	 * Returns the first record's lvl, or 0 for a null or empty list.
	 */
	public static int get_level(ArrayList<Wap> records){
		Wap record;
		int oldlevel=0;
		
		if (records==null||records.isEmpty())
		{
			return oldlevel;
		}
		record=records.get(0);
		oldlevel = record.lvl;
		return oldlevel;
	}
	/**
	 * match_rate must be set before calculate_centroid reads it. validate_APs returns null for an
	 * empty list, and that ends here with no location.
	 */
	public static Loc8rLocation getPosition(ArrayList<Wap> match_macs,double matchRate){
		int level;
		if(matchRate!=0)
			match_rate=matchRate;
		else
			match_rate=1;
		
		ArrayList<Wap> valid_macs=null;
		valid_macs=validate_APs(match_macs);
		Loc8rLocation location=null;

		if (valid_macs==null || valid_macs.isEmpty())		// Don't available mac addresses ....
			return location;

		location=calculate_centroid(valid_macs);
			if (location!=null)
			{
				// Re-applies the same first-entry level that calculate_centroid set.
				level=get_level(valid_macs);
				location.setLevel(level);
			}
			return location;
	}

	/**
	 * Narrows data to the APs within a range of a pilot point. With at most three APs, or a spread
	 * of 50 metres or less, the pilot is the weighted centroid; otherwise it is the box centre of
	 * a 50-metre subgroup chosen below. If the pilot does not qualify, data comes back whole with
	 * its first AP's lvl set to 0.
	 */
	public static ArrayList<Wap> qualify_ref_cell(ArrayList<Wap> data,ArrayList<Wap> rss_array,double area_distance){
		// min number filter
		int min_number_filter = 3;
		// max trusted error
		double max_trusted_error = 30;
		// rssi difference value
		int rssi_difference_value = 10;
		// min area distance
		double min_area_distance = 50;
		// ref
		double ref_range = $qualify_ref_cell_ref_range;
		boolean qualify = false;
		double range = 50;
		Loc8rLocation pilot_point = null;
		int max_ref_rss = 100;
		if(data.size()<=min_number_filter || area_distance <= min_area_distance){
			// calculate pilot point by centroid
			pilot_point=calculate_centroid(data);
			if(pilot_point==null)
				return data;
			if(pilot_point.getAccuracy()<=max_trusted_error)
				qualify=true;
			// The smallest rssi in data, the strongest signal, becomes the value passed to
			// rss2distance.
			max_ref_rss = pilot_point.getSatNumber();
			for(int id = 0;id<data.size();id++){
				Wap wap = data.get(id);
				float[] results=new float[1];
				Location.distanceBetween(pilot_point.getLatitude(), pilot_point.getLongitude(), wap.lat, wap.lng, results);
				// ref_range grows to the distance of the farthest AP from the pilot, never below
				// its start of 300.
				if(ref_range < results[0])
					ref_range = results[0];
			}
		}else{
			 // Consistent means each of the strongest APs stayed within 10 of their running
			 // average.
			 boolean ref_rss = is_cosistance(rss_array);
			 if(ref_rss){
				 // group by 10 dbm below select rss
				 int rss_max = rss_array.get(rss_array.size()-1).rssi;
				 // The weakest of those is rounded up to a multiple of 10, so 63 becomes 70;
				 // inconsistent readings keep 100.
				 max_ref_rss = (int)(10*(Math.ceil(rss_max/10.0)));
			 }
			 // data to groups
			 ArrayList<WapGroup> ref_groups = data2groups(data,max_ref_rss,range);
			 int selected_grp_id = -1;
			// filter qualified ref group by min_number_filter and max_trusted_error
			for (int i=0;i<ref_groups.size();i++){
				WapGroup grp=ref_groups.get(i);
				if(grp.APs.size()>=min_number_filter && grp.accuracy<=max_trusted_error)
					grp.qualify = true;
				else
					grp.qualify = false;
				// compare next grp
				if(selected_grp_id==-1)
					selected_grp_id = i;
				else{
					WapGroup ref_grp=ref_groups.get(selected_grp_id);
					// A later group replaces the current pick if it has more than half as many APs
					// (rounded) and a stronger best rssi, or is at least 10 stronger with accuracy
					// 30 or less, or qualifies when the pick does not.
					if((grp.APs.size()>(Math.round(ref_grp.APs.size()/2.0)) && grp.rssi<ref_grp.rssi) || 
					   (ref_grp.rssi-grp.rssi>=rssi_difference_value && grp.accuracy<=max_trusted_error) || 
					   !ref_grp.qualify && grp.qualify)
						selected_grp_id = i;
				}
			}
			// calculate pilot point by the centre of the selected group
			if(selected_grp_id!=-1){
				WapGroup ref_grp=ref_groups.get(selected_grp_id);
				pilot_point=calculate_centre(ref_grp);
				// cal range
				for(int j=0;j<ref_grp.APs.size();j++){
					Wap ent = ref_grp.APs.get(j);
					float[] result=new float[1];
					Location.distanceBetween(ent.lat, ent.lng, pilot_point.getLatitude(), pilot_point.getLongitude(), result);
					double ref_d=result[0];
					// ref_range shrinks to the nearest member's distance from the box centre, then
					// 10 is added, so members at 12 and 30 metres give 22. With no groups the
					// pilot stays null and nothing qualifies.
					if(ref_d<ref_range)
						ref_range = ref_d;
				}
			// update ref range
			ref_range += 10;
			if(ref_grp.qualify)
				qualify = true;
			}
		}
		// get max range
		range = Math.max(rss2distance(max_ref_rss),ref_range);
		// output
		ArrayList<Wap> result=new ArrayList<Wap>();
		int level=0;
		// range is the larger of rss2distance(max_ref_rss) and ref_range: max_ref_rss 70 gives 20
		// metres, so a ref_range of 22 wins.
		if(qualify && pilot_point!=null){
			// rebuild the input APs by selected range
			for(int i=0;i<data.size();i++){
				Wap wap = data.get(i);
				float[] results=new float[1];
				Location.distanceBetween(pilot_point.getLatitude(), pilot_point.getLongitude(), wap.lat, wap.lng, results);
				// Keeps only the APs within range of the pilot.
				if(range>=results[0])
					result.add(wap);
			}
			// average level of the strongest APs within 10 dBm of the best one
			int level_sum = 0;
			int count = 1;
			if(rss_array!=null && !rss_array.isEmpty()){
				Wap wap_1 = rss_array.get(0);
				int level_1 = wap_1.lvl;
				int rss_1 = wap_1.rssi;
				level_sum = level_1;
				for(int id = 1;id<rss_array.size();id++){
					Wap wap_n = rss_array.get(id);
					int level_n = wap_n.lvl;
					int rss_n = wap_n.rssi;
					// Only the leading run of rss_array within 10 of the strongest counts. For
					// rssi 55, 60, 67 with lvl 2, 2, 3, the loop stops at 67 and averages 2.
					if((Math.abs(rss_1-rss_n)<10)){
						count = count + 1;
						level_sum = level_sum + level_n;
					}else{
						break;
					}
				}
			}
			// An empty rss_array gives 0/1, so level 0.
			level = (int)Math.round((double)level_sum/count);
		}
		// return result
		if(result.isEmpty())
			result = data;
		// This overwrites lvl on a Wap the caller passed in, because result holds the input
		// objects; get_level reads it later.
		if(!result.isEmpty())
			result.get(0).lvl=level;
		return result;
	}

	/**
	 * Maps an rssi magnitude to a radius in metres: below 75 gives 20, below 85 gives 50, anything
	 * else 200.
	 */
	public static double rss2distance(int rss_b){
		double distance;
		if(rss_b<75)
	    	distance = 20;
	    else if(rss_b<85)
	    	distance = 50;
	    else
	    	distance = 200;
		return distance;
	}
	/**
	 * True for an empty list. For example, 50 then 55 gives an integer average of 52, then 64
	 * differs by 12 and returns false. An rssi of 0 leaves the average at 0, so the next value
	 * restarts it.
	 */
	public static boolean is_cosistance(ArrayList<Wap> rss_array){
		int average = 0,rss = 0;
	    int count = 1;
	    boolean consistent = true;
	    
		for(int i=0;i<rss_array.size();i++){
	    	Wap entry=rss_array.get(i);
	    	rss = entry.rssi;
	    	if (average == 0){
	    		average = rss;
	    	}else{
	    		if( Math.abs(average - rss) > 10){
		    		consistent = false;
		    		break;
		    	}else{
		    		average = (rss + average*count)/(count+1);
		    		count++;
		    	}
	    	}
		}
		return consistent;
	}
	/**
	 * APs with rssi above max_ref_rss are skipped. Each remaining AP joins the first group whose
	 * every member is within range of it, or else starts a new group. A group's rssi and accuracy
	 * keep the smallest member values, and its max and min fields hold the bounding box that
	 * calculate_centre uses.
	 */
	public static ArrayList<WapGroup> data2groups(ArrayList<Wap> data,int max_ref_rss,double range){
		ArrayList<WapGroup> groups=new ArrayList<WapGroup>();
		for (int i=0;i<data.size();i++){
			Wap wap=data.get(i);
			Wap ref = wap; 
			if(wap.rssi>max_ref_rss)
				continue;
			if(groups.size()!=0){
				boolean valid=false;
				for (int j=0;j<groups.size();j++){
					WapGroup group=groups.get(j);
					valid=validate_group(group.APs, ref,range);
					if(valid){
						group.lat=(wap.lat+group.count*group.lat)/(group.count+1);
						group.lng=(wap.lng+group.count*group.lng)/(group.count+1);
						group.count++;
						// Add wap into the original group
						group.APs.add(wap);
						group.max_lat = Math.max(ref.lat, group.max_lat);
						group.max_lng = Math.max(ref.lng, group.max_lng);
						group.min_lat = Math.min(ref.lat, group.min_lat);
						group.min_lng = Math.min(ref.lng, group.min_lng);
						group.rssi = Math.min(ref.rssi, group.rssi);
						group.accuracy = Math.min(ref.acc, group.accuracy);
						break;
					}
					
				}
				if (!valid){
					WapGroup group = new WapGroup();
					group.lat=ref.lat;
					group.lng=ref.lng;
					group.count=1;
					group.APs.add(wap);
					group.max_lat = ref.lat;
					group.max_lng = ref.lng;
					group.min_lat = ref.lat;
					group.min_lng = ref.lng;
					group.rssi = ref.rssi;
					group.accuracy = ref.acc;
					groups.add(group);
				}
			}else{
				WapGroup group = new WapGroup();
				group.lat=ref.lat;
				group.lng=ref.lng;
				group.count=1;
				group.APs.add(wap);
				group.max_lat = ref.lat;
				group.max_lng = ref.lng;
				group.min_lat = ref.lat;
				group.min_lng = ref.lng;
				group.rssi = ref.rssi;
				group.accuracy = ref.acc;
				groups.add(group);
			}
		}
		return groups;
	}
	
	/**
	 * Returns the midpoint of the group's bounding box. When a longitude reaches past 179 degrees
	 * and the two have opposite signs, the midpoint is measured across the 180th meridian: min
	 * -179.5 and max 179.8 give dif1 0.5 and dif2 0.2, so the result is (179.5+0.35)*-1=-179.85.
	 * If min_lng has the larger magnitude, it is overwritten with max_lng on the group itself.
	 */
	public static Loc8rLocation calculate_centre(WapGroup ref_grp){
		Loc8rLocation central_point=new Loc8rLocation();
		// handle groups that straddle the 180th meridian
		if((Math.abs(ref_grp.min_lng)>179 || Math.abs(ref_grp.max_lng)>179) && (Math.signum(ref_grp.min_lng)!=Math.signum(ref_grp.max_lng))){
			double dif1 = 180 - Math.abs(ref_grp.min_lng);
			double dif2 = 180 - Math.abs(ref_grp.max_lng);
			if(Math.abs(ref_grp.min_lng)>Math.abs(ref_grp.max_lng))
				ref_grp.min_lng=ref_grp.max_lng;
			central_point.setLongitude((Math.abs(ref_grp.min_lng)+(dif1+dif2)/2)*Math.signum(ref_grp.min_lng));
		}else{
			central_point.setLongitude((ref_grp.min_lng+ref_grp.max_lng)/2);
		}
		central_point.setLatitude((ref_grp.min_lat+ref_grp.max_lat)/2);
		
		return central_point;
	}

}
