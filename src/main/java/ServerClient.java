import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ServerClient implements Runnable
{
	public static String baseUrl = null;
	
	/**
	 * Each position must match statusTextIds at the same position, so both arrays must keep the
	 * same length and order.
	 */
	public static final String endpoints[] = {
			"reg/newAccount",
			"account/login",
			"account/validateAccountWithPhoneNumber",
			"avatar/getAvatar",
			"cafe/joinCafe",
			"avatar/createAvatar",
			"cafe/getCafe",
			"avatar/updateAvatar",
			"stats/reportStats",
			"cafe/createCafe",
			"cafe/joinCafe",
			"misc/getHotChocolate",
			"cafe/getTrophyNames",
			"stats/getLeaderBoardList",
			"stats/getLeaderBoard",
			
			"account/login",
			"account/isAccountValidated",
			"avatar/getAvatar"
	};
	// text ids of the status message shown for each endpoint
	private int statusTextIds[] = {
			303, 
			304, 
			305, 
			308, 
			310, 
			308, 
			308, 
			307, 
			307, 
			309, 
			310, 
			308, 
			308, 
			311, 
			311, 
			
			305, 
			305, 
			306
	};
	
	public int endpointIndex = -1;
	
	/**
	 * A chain holds at most six calls. A seventh queueRequest overruns the array.
	 */
	private String[] chainNames = new String[6];
	private int chainLength = 0;
	private Hashtable params = new Hashtable();
	
	public RequestWorker worker;
	public HttpConnection connection;
	public DataOutputStream outStream;
	public DataInputStream inStream;
	
	public boolean finished; // true when the request thread has completed
	public int requestState; // 0 is done, 2 running, 4 and above report a failure
	public int resultCode; // 0 is confirmed success otherwise a error code if it applies
	
	private int displayPhase; 
	private Menu statusMenu;
	public Menu messageMenu;
	
	public static Sprite popupImage; 
	private boolean needsLayout; 
	
	public ServerClient()
	{
		// baseUrl is static, so it is only built once and shared by every client.
		if( baseUrl == null || baseUrl.equals( "" ) )
		{
			String URL = null;
			if( ( URL = Platform.getProperty( 13 ) ) != null )
			{
				int start = URL.lastIndexOf(46, URL.lastIndexOf(46) - 1) + 1;
				
				RequestWorker.hostLabel = URL.substring(start).toUpperCase();
				if( RequestWorker.hostLabel.indexOf(':') > -1 )
					RequestWorker.hostLabel = RequestWorker.hostLabel.substring( 0, RequestWorker.hostLabel.indexOf(':') );
				
				baseUrl = new StringBuffer().append(URL).append( "services/adapter/" ).append( "APP_ID" ).append( "/" ).toString();
			}
		}
	}
	
	public final void queueRequest( int endpoint, Hashtable requestParams )
	{
		// The first queued endpoint chooses the URL and the status text. Later calls only add
		// chain names, and a parameter key that repeats overwrites the earlier value.
		if ( endpointIndex == -1)
		{
			endpointIndex = endpoint; // note that this chain is directed to one server handler
		}
		chainNames[chainLength ++] = endpoints[endpoint];
			
		if( requestParams != null )
		{ // add all element in dictionary to parameters
			for( Enumeration keys = requestParams.keys(); keys.hasMoreElements();)
			{
				String key = (String)keys.nextElement();
				params.put(key, requestParams.get(key));
			}
		}
	}
	
	/**
	 * Open connection to server
	 * @return 0 on success, -1 on error
	 */
	public final int openConnection()
	{
		try
		{
			connection = ( HttpConnection ) Connector.open(new StringBuffer().append(baseUrl).append(endpoints[endpointIndex]).toString());
			
			worker = new RequestWorker( connection, outStream, inStream );
			showStatusPopup( null, Platform.getText( statusTextIds[endpointIndex] ) );
			return 0;
		}
		catch (java.lang.SecurityException e)
		{
			showMessage(235, Platform.getText(236));
			requestState = 6;
		}
		catch (ConnectionNotFoundException cnfe)
		{
			reportError();
			requestState = 6;
			showMessage(235, Platform.getText(238));
		}
		catch (Exception e)
		{
			reportError();
			requestState = 6;
			showMessage( 235, Platform.getText( 238 ) );
		}
		displayPhase = requestState; // no status popup was built, so paint the message
		return -1;
	}

	/**
	 * Runs the queued request on a worker thread and waits for its result.
	 */
	public final synchronized void run()
	{
		try
		{
			// requestState ends as 2 while running, 4 on an exception, 5 on a worker failure or
			// timeout, 7 on an empty body, 8 on a server error, or 9 when stopped.
			requestState = 2;
			DCLassoWonder.requestPending = false;
			
			Hashtable request = buildParams();
			request.put( "cid", new Integer( RequestWorker.clientId ) );
			request.put( "did", new Integer( RequestWorker.deviceId ) );
			request.put( "aid", new Integer( RequestWorker.appId ) );
			request.put( "ver", Session.getInstance().getAppProperty( "MIDlet-Version" ) );
			
			worker.sendParams( request );
			
			new Thread( worker ).start();
			
			// Wait for the worker to start
			while( worker.state == 0 )
			{
				Thread.sleep( 50 );
			}

			// Wait for Completion or Halt
			for( int i = 0 ; i < 35 ; i++ ) 
			{
				Thread.sleep( 1000 );
				
				if( DCLassoWonder.stopRequested )
				{
					requestState = 9;
					
					showMessage( 235, Platform.getText( 59 ) );
					DCLassoWonder.stopRequested = false;
					if( endpointIndex == 7 ) {
						DCLassoWonder.networkError = true;
					}
					break;
				}
				else if (( worker.state == 2 ) || ( worker.state == 3 ))
				{
					break;
				}
			}

			// Confirm connection completed task
			if( worker.state != 2  && ( requestState != 9 ) )
			{
				reportError();
				requestState = 5;
				worker.abort();				
				showMessage( 235, Platform.getText( 238 ) );
			}
			
			else if( requestState != 9 )
			{ // good to go, get body
				 Hashtable response = worker.getResponse();
				 if( response.size() <= 0 )
				 { // empty response
					reportError();
					requestState = 7;
					showMessage( 235, Platform.getText( 238 ) );	
					worker = null;
				 }
				 else if( response.containsKey( "retc" ) )
				 {
					 resultCode = ( ( Integer ) response.get( "retc" ) ).intValue() ;
					 if( resultCode != 0 )
					 { // unhappy results
						 requestState = 8;
						 DCLassoWonder.networkError = true;
						 
						 // Starts from an empty string so a reply without "msg" still shows an
						 // empty message instead of null.
						 String err = "";
						 if( response.containsKey( "msg" ) )
						 {
							 err += (String)response.get( "msg" );
						 }
						 
						showMessage( 235, err );
					 }
				 }
			}
			
			
		}
		catch (Exception e)
		{
			reportError();
			requestState = 4;
			showMessage( 235, Platform.getText( 238 ) );
		}
		
		// Only a request still marked as running becomes done (0). errorState is only set to 2
		// when no earlier error was recorded.
		if( requestState == 2 )
		{
			requestState = 0;
			
			if( DCLassoWonder.errorState == 0 )
			{
				DCLassoWonder.errorState = 2;
			}
		}
		
		// Signal that processing is about to conclude 
		finished = true;

	    
	}
	
	/**
	 * Combine any queued requests into a single chain call.
	 */
	private Hashtable buildParams()
	{
		Hashtable fullparams = new Hashtable();
		
		// A single call sends the queued table itself. A chain also adds "*chain*" with each name
		// prefixed by "/".
		if( chainLength > 1 )
		{
			String[] chain = new String[ chainLength ];
			for( int i = 0; i < chainLength; i++ )
			{
				chain[ i ] = new StringBuffer().append( "/" ).append( chainNames[ i ] ).toString();
			}
			fullparams.put( "*chain*", chain );
			
			// add the queued parameters
			for( Enumeration keys = params.keys(); keys.hasMoreElements();)
			{
				String key = (String)keys.nextElement();
				fullparams.put(key, params.get(key));
			}
		}
		else
		{
			fullparams = params;
		}
		
		return fullparams;
	}
	
	/**
	 * State checks for data have been retrieved from server, if not ready return null
	 * 
	 * @return null if in condition where data is not ready to be read.
	 */
	public final Hashtable takeResponse()
	{
		// Returns data only after the thread has finished and the request ended in state 0.
		if( (requestState == 0) && finished )
		{
			return worker.getResponse();
		}
		
		return null;
	}

	/**
	 * Builds the message popup
	 */	
	public final void showMessage( int titleId, String message )
	{
		needsLayout = true;
		messageMenu = null;
		messageMenu = new Menu();
		
		messageMenu.init( 2, 2, 0 );
		
		if( titleId != -1  ) 
		{
			messageMenu.setTitle( Platform.getText(titleId), (Image) null, 1 );
		}
		
		messageMenu.setItem( 0, 1, message, (Image[]) null, 0 );
		messageMenu.setSize( MenuScreen.contentWidth, MenuScreen.contentHeight );
		messageMenu.setCommand( 1, 0 );
		
		messageMenu.setCommandHandler( MenuScreen.commandListener );
	}

	public static void setPopupImage( Sprite img )
	{ // note this is a static change
		ServerClient.popupImage = img;
	}
	
	/**
			 * Builds the status popup shown while a request is running.
			 */
			private void showStatusPopup( String title, String message )
			{
				statusMenu = null;
				statusMenu = new Menu();
				
				statusMenu.init( 2, 2, 3 );
				
				if( title != null && title != "" ) 
				{
					statusMenu.setTitle( title, (Image) null, 1 );
				}
				
				statusMenu.setCommandHandler( MenuScreen.commandListener );
				
				if( ServerClient.popupImage != null )
				{
					statusMenu.addSpriteItem( 0, 1, null, ServerClient.popupImage, 0 );
				}
				
				statusMenu.setItem( 1, 1, message, (Image[]) null, 0 );
				statusMenu.setSize( Platform.getWidth(), Platform.getHeight() );
				statusMenu.setCommand( 11, 1 );
				statusMenu.open(); //display it
			}
			
		/**
		 * Show the exterior frame for the displays indicating server traffic active
		 */
		public final void paintPopup( Graphics graphics )
		{	
			// displayPhase copies requestState in forwardKey. Values below 3 keep the status popup
			// on screen, and higher values show the message popup.
			if( displayPhase < 3 ) // 0, 1, 2
			{
			   statusMenu.paint( graphics, 0, 0 );
			}
			else 
			{
				int xpos = ( Platform.getWidth() - MenuScreen.contentWidth ) / 2;
				int ypos = ( Platform.getHeight() - MenuScreen.contentHeight ) / 2;
				GameScreen.drawFrameBorder( graphics, xpos, ypos, MenuScreen.contentWidth, MenuScreen.contentHeight );
				Menu.fillGradient( graphics, xpos, ypos, messageMenu.width, messageMenu.height, 10397814, 12632627, 4 );
				// The message menu is shown once, on the first paint after showMessage rebuilds
				// it.
				if( needsLayout ) {
					messageMenu.open();
					needsLayout = false;
				}
				messageMenu.paint( graphics, xpos, ypos ); 
			}
		}
		
		/**
		 * Pass key events too submenu in order to do interactions with message present
		 */
		public final void forwardKey( int key )
		{
			// Requests below state 3 are still in progress, so input goes to the status popup.
			// Otherwise it goes to the error message.
			if( requestState < 3 )
			{
				statusMenu.update( key );
			}
			else
			{
				messageMenu.update( key );
			}
			displayPhase = requestState;
		}
		
		/**
		 * Pass pointer events too submenu in order to do interactions with message present
		 */
		public final void forwardPointer( int x, int y )
		{
			if( requestState < 3 )
			{
				statusMenu.onPointer( x, y, 0 );
			}
			else
			{
				messageMenu.onPointer( x, y, 0 );
			}
		}
		
		/**
		 * Sets the request state and result code.
		 */
		public final void setRequestState( int state, int rc )
		{
			requestState = state;
			resultCode = rc;
		}
		
		public static void reportError()
		{
			// The first error sets errorState to 1. Any later error only raises networkError.
			if( DCLassoWonder.errorState == 0 )
			{
				DCLassoWonder.errorState = 1;
			}
			else 
			{
				DCLassoWonder.networkError = true;
			}
		}
		
	
}
