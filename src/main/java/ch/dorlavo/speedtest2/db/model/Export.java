/*
 * Models the export root element, holding preference, server and result lists in that fixed order.
 * Each getter creates its list on first use, so callers can fill a fresh Export without null
 * checks before it is serialized.
 */
package ch.dorlavo.speedtest2.db.model;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name="export")
@Order(elements = {"preference-list","server-list","result-list"})
public class Export {
	
	// Simple XML makes each list element required by default, so reading fails if any of the three
	// is absent.
	@ElementList(entry = "preference",name = "preference-list")
	private ArrayList<BasePreference> preferenceList;

	@ElementList(entry = "server",name = "server-list")
	private ArrayList<Server> serverList;
	
	@ElementList(entry = "result",name = "result-list")
	private ArrayList<Result> resultList;

	public ArrayList<BasePreference> getPreferenceList() {
		if(preferenceList == null) {
			preferenceList = new ArrayList<BasePreference>();
		}
		return preferenceList;
	}

	public ArrayList<Server> getServerList() {
		if(serverList == null) {
			serverList = new ArrayList<Server>();
		}
		return serverList;
	}

	public ArrayList<Result> getResultList() {
		if(resultList == null) {
			resultList = new ArrayList<Result>();
		}
		return resultList;
	}
}
