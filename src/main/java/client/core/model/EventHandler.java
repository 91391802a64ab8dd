/*
 * Handler whose onHandleEvent does nothing, so calling it on this base class has no effect.
 */
package client.core.model;

public class EventHandler {
	
	public void onHandleEvent(Event event){
		
	} 
}
