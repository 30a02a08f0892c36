/*
 * Runs a single shared game screen as a state machine and routes key presses, touch events and
 * painting by its state. Menus load step by step in state 1 and show in state 2. A round loads in
 * state 3 and plays in state 4. State 5 shows a paged overlay that returns to the state saved when
 * it opened. Subclasses supply the loading, painting and key handling for each state, and a pause
 * menu can cover any state. Save and settings records are read when the screen is built and
 * written back by saveAll.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen
{
	static
	{
		// colour table that is never read
		int[] colors = { 15773712, 5607491, 14183187, 14406684, 6990282, 11354692, 8816652, 7234229 };
	}

	public static GameScreen getInstance()
	{
		// The screen is built lazily as a WordGameScreen and kept until resetInstance, so the next
		// call after a reset builds a fresh one.
		if( s_instance == null )
		{
			s_instance = new WordGameScreen();
		}
		
		return s_instance;
	}
	
	public static void resetInstance()
	{
		s_instance = null;
	}

	public static final boolean isOnline()
	{
		return DCLassoWonder.instance.isReady();
	}

	public static int currentCount( int _index )
	{
		// getInstance must have run first, because s_instance is read without a null check.
		return s_instance.nextReward();
	}
	
	public static int nextRandom()
	{
		// The mask clears the top four bits, so the value is always in 0 to 268435455.
		return s_random.nextInt() & 0x0FFFFFFF;
	}
	
	/**
	 * Only states 1 and 3 have load steps. Every other state reports 0.
	 */
	public final int getLoadStepCount()
	{
		// This is also the end test in advanceLoadStep, so it has to report the current state's
		// count.
		if( m_state == 3 )
		{
			return getGameLoadSteps();
		}
		if( m_state == 1 )
		{
			return getMenuLoadSteps();
		}
		
		return 0;
	}

	/**
	* Runs one load step of the menus (state 1) or of a round (state 3).
	*/
	public final void advanceLoadStep( int _step )
	{
		if( m_state == 1 )
		{
			loadMenuStep( _step );
			// The last step ends the loading: state 1 moves to 2 and state 3 moves to 4.
			if( _step == ( getLoadStepCount() - 1) )
			{
				m_state = 2;
			}
		}
		else if( m_state == 3 )
		{
			loadStep( _step );
			if( _step == (getLoadStepCount() - 1))
			{
				m_state = 4;
			}
		}
	}
	
		
	public int onKeyPress( int _key_code )
	{
		// let the user exit the fullscreen menus
		
		int ret = 0;
		
		// While the pause menu is open it takes every key, and the state branches below are
		// skipped.
		if( m_menu_open  )
		{
			Session.clearPending();
			
			int r_menu[];
			
			if( ( r_menu = m_menu.update( _key_code ) ) != null )
			{
				if( r_menu[1] == 100 )
				{
					refreshSoftKeys( false );
				}
				else if( r_menu[1] == 102 ) 
				{
					// The volume is applied and stored, then m_general is read again so that
					// saveAll writes the stored volume rather than the stale copy.
					Platform.setVolume( m_menu.getChoice( 4 ) );
					Platform.storeVolume( m_menu.getChoice( 4 ) );
					m_general = Platform.readRecord( "GAME_SETS" );
					Platform.playSound( 65553, 1 );
				}
				else if( ( r_menu[1] == 1 )
				||  ( ( r_menu[0] == 0 ) && ( r_menu[1] == 13 ) ) )
				{
					// Closing the menu here returns to state 2 with code 1, whatever the state was
					// before.
					m_menu_open = false;
					m_state = 2;
					ret = 1;
				}
				else 
				{
					onPauseResult( r_menu );
				}
			}
		}
		else if( m_state == 2 )
		{
			// Choices set by chooseOptionOne or chooseOptionTwo take effect on the next key press
			// and are cleared so they run once.
			if( m_pending_choice == 1 )
			{
				m_pending_choice = 0;
				
				m_state = 2;
				
				ret = 1;
			}
			else if( m_pending_choice == 2 )
			{
				m_pending_choice = 0;

				// Code 2 moves from the menus to state 3, where the round loads step by step.
				m_state = 3;
				ret = 2;
			}
			else
			{
				updateMenu( _key_code );
			}
		}
		else if (m_state == 4)
		{
			if (m_pending_choice == 1)
			{
				m_pending_choice = 0;

				// Code 3 goes back to state 1, so the menus load again.
				m_state = 1;
				ret = 3;
			}
			else if( m_pending_choice == 2 )
			{
				m_pending_choice = 0;

				m_state = 2;
				ret = 4;
			}
			else
			{
				update( _key_code );
			}
		}
		else if( m_state == 5 )
		{
			if( m_leave_overlay )
			{
				m_leave_overlay = false;
				// Leaving the overlay restores the state saved by enterState and reports code 5.
				m_state = m_state_prev;
				ret = 5;
			}
			else
			{
				addProgress(_key_code);
			}
		}
		
		return ret;
	}
	
	public final void paint( Graphics _graphics )
	{
		if( m_menu_open )
		{
			drawBackground( _graphics );
			
			// Halving the spare width and height centres the menu panel on the screen.
			int xpos = ( Platform.getWidth() - MenuScreen.contentWidth ) >> 1;
			int ypos = ( Platform.getHeight() - MenuScreen.contentHeight ) >> 1;
			
			Menu.fillGradient( _graphics, xpos, ypos, MenuScreen.contentWidth, MenuScreen.contentHeight, 10397814, 12632627, 4 );
			drawFrameBorder( _graphics, xpos, ypos, MenuScreen.contentWidth, MenuScreen.contentHeight );
			
			m_menu.layout();
			m_menu.paint( _graphics, xpos , ypos );
		}
		else
		{
			if( m_state == 2 )
			{
				paintMenu( _graphics );
			}
			else if( m_state == 4 )
			{
				paintGame( _graphics );
			}
			else if( m_state == 5 )
			{
				paintOverlay( _graphics );
			}
		}		
	}	

	/**
	 * Handles the onscreen submenus and zones
	 */
	public final void onPressMenu( int _event_type, int _code )
	{
		int game_action  = Platform.getGameAction( _code );
		// Select counts when an event of type 0 maps to the game action compared here, or when
		// soft key 0 arrives with event type 3.
		int key_sk1   = ( _event_type == 0 && game_action == Canvas.KEY_NUM5 ) ? 1 : 0;
		int key_sk2   = 0;
		
		if( _event_type == 3 )
		{
			int hotkey_type = Platform.getSoftKey( _code );

			key_sk1 |= ( hotkey_type == 0 ) ? 1 : 0;
			key_sk2  = ( hotkey_type == 2 ) ? 1 : 0;
		}
		
		if( m_menu_open )
		{
			m_menu.handleKey(_code, _event_type);
			return;
		}
		
		if( m_state == 2 )
		{
			onMenuKey( _event_type, _code );
		}
		else if( m_state == 4 )
		{
			onKey( _event_type, _code);
		}
		else if( m_state == 5 )
		{
			if ( key_sk1 != 0 && getOverlayPageCount() > 0 )
			{
				// With one page there is nothing to page through. Otherwise the index wraps: with
				// 3 pages, index 2 becomes 3 % 3 = 0.
				if( getOverlayPageCount() != 1 )
				{
					m_select++;
					m_select %= getOverlayPageCount();
					
					// Passing false keeps the saved return state, so paging does not overwrite
					// where the overlay goes back to.
					enterState( m_select, false );
				}
			}
			else if( key_sk2 != 0 )
			{
				m_leave_overlay = true;
			}
			else
			{
				onOverlayKey( _event_type, _code );
			}
		}
	}
	
	/**
	 * Forwards touch events to the open menu
	 */
	public void onPointer( int x_pos, int y_pos, int _type )
	{
		if( m_menu_open )
		{
			m_menu.onPointer( x_pos, y_pos, _type );
		}
	}
	
	public final int takeTally( boolean f )
	{
		int v;
		if( f )
		{
			v = p_tally_a;
			p_tally_a = 0;
		}
		else
		{
			v = p_tally_b;
			p_tally_b = 0;
		}
		return v;
	}
	
	
	public final void addTally ( int _val, boolean _f ) 
	{
		if ( _f ) 
		{
			p_tally_a += _val;
		} 
		else 
		{
			p_tally_b += _val;
		}
	}

	public GameScreen()
	{
		// Field initialisers have already run by now, so both records are loaded, and the screen
		// starts in state 1 with the menus still to load.
		m_state = 1;
		
		initEnvironment();
	}
	
	public final void chooseOptionOne()
	{
		m_pending_choice = 1;
	}
	
	public final void chooseOptionTwo()
	{
		m_pending_choice = 2;
	}
	
	public void beginRound()
	{
		Platform.setSoftKey( 9, 0 );
	}
	
	
	public final void addProgress( int _level )
	{
		p_progress += _level;
		updateOverlay( _level );
	}
	
	public final void saveAll()
	{
		// The settings record is always written, while the game save is skipped when saving is
		// disabled.
		if( !DCLassoWonder.saveDisabled )
		{
			Platform.writeRecord( "GAME_SAVE", m_scores );
		}
		Platform.writeRecord( "GAME_SETS", m_general );
	}
	
	/** 
	 * Build a new menu dynamicly
	 */
	public void buildMenu()
	{
		m_menu = new Menu();
		m_menu.init( 0, 20, 0 );
		
		m_menu.setTitle( Platform.getText( 56 ), (Image) null, 1 );
		m_menu.addSpriteItem( 0, 0, Platform.getText( 45 ), MenuScreen.sprites[ 215 ], 100 );	
		
		addExitItem( m_menu, 7 );
		
		m_menu.setCommand( 0, 0 );	
		m_menu.setCommand( 13, 1 );	
		MenuScreen.addVolumeSelector ( m_menu );				
		m_menu.setSize( MenuScreen.contentWidth, MenuScreen.contentHeight );
	}

	public abstract void releaseResources();
	
	public abstract void unloadMenus();
	
	public abstract void resetMenus();
	
	public abstract void resetProgress();
	
	public void refreshSoftKeys( boolean _active )
	{
		// Only a round in progress (state 4) can open or close the pause menu, so in other states
		// this call does nothing.
		if( m_state == 4 )
		{
			m_menu_open = _active;
			if( m_menu_open )
			{
				m_menu.open();
			}
			else
			{
				// On closing, soft key 9 is restored, the same key beginRound sets.
				Platform.clearSoftKeys();
				Platform.setSoftKey( 9, 0 );
			}
		}
	}

	public final boolean hasSaveData() 
	{
		return m_scores != null;
	}
	
	public final DataInputStream openSaveStream () 
	{
		if( m_scores != null ) 
		{	
			// Each call gives a new stream over the save bytes, so reading starts from the
			// beginning each time.
			return new DataInputStream ( new ByteArrayInputStream ( m_scores ) );
		}
		return null;
	}

	public final void enterState( int _select, boolean _pop_state )
	{
		if ( _pop_state )
		{
			// The return state is saved only when _pop_state is true. The two sprites are static,
			// load on first use and are kept across instances.
			m_state_prev = m_state;
			if ( m_design == null )
			{
				m_design = new Sprite( Sprite.loadImage( 524300 ), false );
			}
			if ( m_logo == null )
			{
				m_logo = new Sprite( Sprite.loadImage( 524298 ), false );
			}
		}
		
		m_state = 5;		
		m_select = _select;
		
		onStateEntered();
		
		Platform.clearSoftKeys();	
		Platform.setSoftKey( 10, 0 );
	
		// The paging soft key is shown only when there is more than one page to cycle.
		if( getOverlayPageCount() > 1 ) 
		{
			Platform.setSoftKey( 12, 0 );
		}
	}	

	public static void drawBackground( Graphics _graphics )
	{
		Menu.fillGradient( _graphics, 0, 0, Platform.getWidth(), Platform.getHeight(), 11890982, 9913351, 4 );
	}

	///////////////////////////////////////////////////////////////////////
	// Abstract methods
	///////////////////////////////////////////////////////////////////////

	public abstract void addExitItem( Menu _menu, int _event_id ) ;
	public abstract void onPauseResult( int[] _menu_reply ) ;
	public abstract void paintOverlay( Graphics _graphics );
	public abstract void onOverlayKey( int _event_type, int _code );
	
	public abstract int getGameLoadSteps();
	public abstract void loadStep( int _index );
	public abstract void paintGame( Graphics _graphics );
	public abstract void onKey( int _event_type, int _code );


	public abstract int getMenuLoadSteps();
	public abstract void loadMenuStep( int _index );
	public abstract void paintMenu( Graphics _graphics );
	public abstract void onMenuKey( int _event_type, int _code );

	
	/**
	 * Any setup that needs to be done when the screen enters state 5.
	 */
	public void onStateEntered()
	{	
	}

	public abstract void updateOverlay( int _amount );

	public static void initEnvironment()
	{
		Platform.getText( 126 );
	}	

	// 24.8 fixed point to integer
	public static final int fixedToInt( int n )
	{
		if( n < 0 )
		{
			// The value is shifted as a positive number and then negated, so it rounds toward
			// zero: -300 gives -1, while -300 >> 8 would give -2.
			return - ( ( -n ) >> 8 );
		}
		return n >> 8;
	}

	// integer to 24.8 fixed point
	public static final int intToFixed( int n )
	{
		if( n < 0 )
		{
			// The sign is handled in the same way as fixedToInt, so -3 becomes -768 and converts
			// back to -3.
			return - ( ( -n ) << 8 );
		}
		return n << 8;
	}
	
	public static void drawFrameBorder( Graphics _graphics, int _x, int _y, int _w, int _h )
	{
		// drawRect covers w + 1 pixels, so the first rectangle hugs the area one pixel outside it.
		// Two white rings are drawn, then a black ring outside them.
		_graphics.setColor( 0xFFFFFF );
		_graphics.drawRect( _x - 1, _y - 1, _w + 1, _h + 1 );
		_graphics.drawRect( _x - 2, _y - 2, _w + 3, _h + 3 );
		_graphics.setColor( 0x000000 );
		_graphics.drawRect( _x - 3, _y - 3, _w + 5, _h + 5 );
	}

	///////////////////////////////////////////////////////////////////////
	// Abstract methods
	///////////////////////////////////////////////////////////////////////
	public abstract int getTypeId();
	public abstract int nextReward();

	public final boolean isInMenu()
	{
		// Only state 2, the loaded menus, counts as being in the menu. Loading states do not
		// count.
		if( m_state == 2 )
		{
			return true;
		}
		return false;
	}
	
	public abstract int getOverlayPageCount();
	
	
	public abstract int updateMenu( int _key_code );
	public abstract int update( int _key_code );
	
	private static GameScreen s_instance = null;	
	
	public static Random s_random = new Random();	
	
	public static int p_progress = 0;
	
	private static Sprite m_design = null;
	private static Sprite m_logo = null;
		
	private int 
		p_tally_a = 0,
		p_tally_b = 0;
	
	public int	m_state = 0;
	private static int	m_state_prev = 0;
	public static int	m_select = 0;
	/**
	 * Both records are read as each instance is built, and a null m_scores means there is no save
	 * (see hasSaveData).
	 */
	public byte m_scores[] = Platform.readRecord("GAME_SAVE");
	public byte m_general[] = Platform.readRecord("GAME_SETS");
	public Menu m_menu;
	public boolean m_menu_open = false;
	/**
	 * Holds 0 for no choice, 1 or 2, and onKeyPress acts on it in states 2 and 4.
	 */
	private int m_pending_choice = 0;
	private boolean m_leave_overlay = false;
	/**
	 * Applies the settings record "GAME_SETS" (the record m_general holds): its first byte is the
	 * volume step that Platform.storeVolume writes there.
	 */
	public static void applySettings()
	{
		byte sets[] = Platform.readRecord( "GAME_SETS" );
		// A missing or empty record leaves the current volume unchanged.
		if( sets != null && sets.length > 0 )
		{
			Platform.setVolume( sets[ 0 ] );
		}
	}

	/**
	 * Text for an absence of _days days: 1584 for one day, 1585 for two to six days, 1586 for a
	 * week or more; -1 (no notice) when the day count did not go forward.
	 */
	public static int getAbsenceTextId( int _days )
	{
		if( _days < 1 )
		{
			return -1;
		}
		if( _days == 1 )
		{
			return 1584;
		}
		// For example, 3 days gives 1585 and 10 days gives 1586.
		return ( _days < 7 ) ? 1585 : 1586;
	}

	public boolean hasPlayerName()
	{
		// Both the settings object and its name must be present, so a missing settings object
		// gives false rather than an error.
		return DCLassoWonder.settings != null && DCLassoWonder.settings.playerName != null;
	}
}
