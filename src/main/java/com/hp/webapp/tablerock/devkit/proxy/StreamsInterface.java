package com.hp.webapp.tablerock.devkit.proxy;

import java.io.IOException;

/**
 * This class defines the native methods that must be implemented by
 * the d4Channel library.  There are d4Channel APIs to open, read, write
 * and close a Dot4 channel.
 */

public class StreamsInterface
{
    /**
     * Static, so the library is loaded at most once per class, whichever instance is constructed
     * first.
     */
    private static boolean m_libraryLoaded = false;
    /**
     * Compared with equals(), so a new String instance for each state is matched by its content.
     */
    private String m_portAddressState; // OPENED or CLOSED for the IP address or device name
    private int m_numWaitingThreads;

    private int thisChannel = 0;
    
    /**
     * This is the constructor method.
     * It calls initializeLibrary method to load the d4Channel library.
     */
    public StreamsInterface(String address, Integer portNum, String service_name) 
    {
        // Every instance starts CLOSED with no waiters, and the constructor arguments are not
        // stored.
        m_portAddressState = new String("CLOSED");
        m_numWaitingThreads = 0;
        initializeLibrary();
    }

    /**
     * This is the constructor method.
     * It calls initializeLibrary method to load the d4Channel library.
     */
    public StreamsInterface(String address, String service_name) 
    {
        m_portAddressState = new String("CLOSED");
        m_numWaitingThreads = 0;
        initializeLibrary();
    }
    
    /**
     * This method calls the openCDot4ChannelName native library to open the appropriate channel.
     *
     * @param address device address
     * @param serviceName service name
     * @throws IOException if the library is unavailable or the channel is not opened
     */
    public synchronized void openADot4ChannelName(String address, String serviceName) throws IOException {
        boolean good = true;
        try {
        	good = openCDot4ChannelName(address, serviceName, true);
        }
        catch(UnsatisfiedLinkError ule) {
        	System.out.println("-------> StreamsInterface: (" + address + ") " +
        	                   "openADot4Channel error: d4Channel library not found, " + ule.getMessage());
            // Callers get a fixed message code; the native error text appears only in the log.
            throw new IOException("res_err_d4_library_not_available");
        }
        catch(SecurityException se) {
        	System.out.println("-------> StreamsInterface: (" + address + ") " +
        	                   "openADot4Channel error: problem with d4Channel, " + se.getMessage());
            throw new IOException("res_err_d4_library_not_available");
        }
        if (!good) {
            System.out.println("-------> StreamsInterface: (" + address + ") " +
                               "openADot4Channel returned false, channel NOT opened.");
            throw new IOException("res_err_no_connection");
        }
        // Unlike the net variant, this open neither checks nor waits on the OPENED state.
        m_portAddressState = new String("OPENED");
    }

    /**
     * This method calls the openCDot4ChannelNetName native library to open the appropriate channel.
     * If the connection is already opened, the calling thread waits until it is released.
     *
     * @param ipAddress device address
     * @param jdPort port number
     * @param serviceName service name
     * @throws IOException if the channel is not opened
     */
    public synchronized void openADot4ChannelNetName(String ipAddress, int jdPort, 
    												 String serviceName) throws IOException
    {
        // This locks the same monitor the synchronized method already holds, so it adds no
        // separate lock.
        synchronized(this) {
	        // A second opener does not open the channel again. It waits here and then takes over
	        // the channel that the current holder leaves open, so the state stays OPENED.
	        if (m_portAddressState.equals("OPENED")) {
	            // This IP address already in use.
	            m_numWaitingThreads++;
	            System.out.println("-------> StreamsInterface: (" + ipAddress + ") " +
	            	"in openADot4ChannelNetName(), " +
	            	"PORT ALREADY IN USE, increasing waiting thread count to " + 
	            	m_numWaitingThreads);
	            try {
	        		// wait() releases this monitor while the thread is parked, which lets close()
	        		// run and hand the channel on with notify().
	        		wait();
	            }
	            catch(InterruptedException ie) {
	            	System.out.println("-------> StreamsInterface.openADot4ChannelNetName: (" + ipAddress + ") " +
	            	                   "thread was interrupted!  Current waiting thread count is " + m_numWaitingThreads);
	            }
	         
	        	System.out.println("-------> StreamsInterface.openADot4ChannelNetName: (" + ipAddress + ") " +
	             	               "waiting thread is free, current waiting thread count is " + m_numWaitingThreads);
	        }
	        else {
	        	
	            // openDevice throws before the state is changed, so a failed open leaves CLOSED
	            // and the next caller tries a fresh open.
	            openDevice(ipAddress, jdPort, serviceName);    	           
	            m_portAddressState = new String("OPENED");
	        }
        }
    }
    
    private void openDevice(String ipAddress, int jdPort, String serviceName) throws IOException
    {
        boolean good = true;
        try {
        	System.out.println("-------> StreamsInterface: (" + ipAddress + ") " +
         	        	       "in openDevice(), current waiting thread count is " + m_numWaitingThreads + ", Opening connection...");
        	good = openCDot4ChannelNetName(ipAddress, jdPort, serviceName, true);
        }
        catch(Exception e) {
        	System.out.println("-------> StreamsInterface: (" + ipAddress + ") " +
        					   "openDevice error: " + e.getMessage());
            throw new IOException("res_err_no_connection");
        }
    	
        if (!good) {
        	System.out.println("-------> StreamsInterface: (" + ipAddress + ") " +
        					   "in openDevice(), openCDot4ChannelNetName returned false, channel NOT opened.");
            throw new IOException("res_err_no_connection");
        }
    }
    
    /**
     * This native method is called to open a Dot4 channel.
     *
     * @param channel
     * @return success or fail determined by d4Channel
     */
    public native boolean openCDot4Channel(int channel, String serviceName);

    /**
     * This native method is called to open a Dot4 channel name.
     *
     * @param name
     * @return success or fail determined by d4Channel
     */
    public native boolean openCDot4ChannelName(String name, String serviceName, boolean check_assigment);

    /**
     * This native method is called to open a Dot4 channel net name.
     *
     * @param name
     * @param nPort
     * @return success or fail determined by d4Channel
     */
    public native boolean openCDot4ChannelNetName(String name, int nPort, String serviceName, boolean check_assigment);

    /**
     * This method closes the connection, or lets the next waiting thread proceed
     * if other threads are waiting to open a connection.
     *
     */
    public synchronized void close(String ipAddress) throws IOException
    {
         System.out.println("-------> StreamsInterface: (" + ipAddress + ") " +
        		 	        "in close(), current waiting thread count is " + m_numWaitingThreads + ", Closing connection...");

         synchronized (this) {

	        // The waiting count is the number of threads that reached wait() in
	        // openADot4ChannelNetName and have not yet been handed the channel.
	        if (m_numWaitingThreads == 0) {
	        	// No other threads are waiting
	        	if (m_portAddressState.equals("OPENED")) {
	        		try {
	        			if (false == closeCDot4Channel()) {
	        				System.out.println("-------> StreamsInterface: (" + ipAddress + ") " +
					                           "in close(), Closing connection failed!");
	        			}
	            	}
	            	catch(Exception e) {
	            		System.out.println("-------> StreamsInterface: (" + ipAddress + ") " +
	            						   "ABRUPT channel close; " + e.getMessage());
	            	}
	        		// The state becomes CLOSED even when the native close returned false or threw,
	        		// so a later open calls the native open again.
	        		m_portAddressState = new String("CLOSED");
	        		System.out.println("-------> StreamsInterface: (" + ipAddress + ") " +
	        						   "in close(), Connection closed.");
	            }
	        }
	        else {
	        	System.out.println("-------> StreamsInterface: (" + ipAddress + ") " +
	                               "in close(), since there are threads waiting to open " +
	                               "a connection, decrease thread count and notify next " +
	                               "thread to proceed.");
	        	
	        	// With waiters present, the channel is deliberately left open and the state stays
	        	// OPENED. notify() wakes one waiter, which returns from open as the new user.
	        	m_numWaitingThreads--;
	        	notify();
	        }
         }
    }

    /**
     * This native method is called to close the Dot4 channel.
     *
     */
    public native boolean closeCDot4Channel();

    /**
     * This native method reads the data from the appropriate Dot4 channel.
     *
     * @param inputBuffer
     * @return byte read
     */
    public native int read(byte[] inputBuffer);

    /**
     * This native method writes one byte to the appropriate Dot4 channel.
     *
     * @param outputByte
     * @return success or fail determined by d4Channel
     */
    public native boolean writeOneByte(int outputByte);

    /**
     * This native method writes the data to the appropriate Dot4 channel.
     *
     * @param outputBuffer
     * @return success or fail determined by d4Channel
     */
    public native boolean writeByteArray(byte[] outputBuffer);

    /**
     * This native method checks if data is available from the Dot4 channel.
     *
     */
    public native int available();

    /**
     * This native method sets a timeout.
     *
     * @param delay
     */
    public native void setTimeout(int delay);

    /**
     * This method is called from the constructor to load d4Channel Libary.
     *
     */
    private boolean initializeLibrary()
    {
        boolean success = false;

        if (!m_libraryLoaded) {

            try {
                System.out.println("-------> StreamsInterface: loading d4channel library");
                System.loadLibrary("d4Channel");
                m_libraryLoaded = true;

            } catch (UnsatisfiedLinkError ex) {
                    
                String errorMsg = ex.getMessage();
                // A library already loaded by another class loader is reported through this
                // message text. It is treated as usable, so the native methods can still be
                // called.
                if (errorMsg.toLowerCase().indexOf("already loaded") >= 0) {
                    System.out.println("-------> StreamsInterface: using d4channel library loaded from another application");
                    m_libraryLoaded = true;
                } else
                    m_libraryLoaded = false;

            } catch (Exception ex) {
                m_libraryLoaded = false;
            }
        }

        return success;
    }
} // End of StreamsInterface
