package com.rallavex.mfw.sdk;

/** PLCM EventFifo Interface
 * It is a callback interface for passing MFW (Media Framework) events to application. It shall be implemented by the application, and its object shall be passed
 * to MFW (Media Framework) during initialization, MFW shall use the AppendEvent callback interface to callback to the application to deliver event.
 */

public interface PLCM_MFW_EventQ
{	
	/**
	* Enqueues an event into the event FIFO
	* @param evt  The event to be enqueued
	* @return none
	*/	
	public void AppendEvent(PLCM_MFW_Event evt);
	
	
	/**
	* Notifies the application event thread that a new event is available
	* @return none
	*/	
	public void Notify();
}
