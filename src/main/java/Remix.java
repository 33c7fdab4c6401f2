/*
 * Runs a level editor for three leagues of tracks stored in one byte image named levels1.mrg,
 * beside the game held in mMicro. Edit starts a thread whose run loop builds a mode form, then
 * polls flags that the command callbacks set on the UI thread: bPlay hands control to mMicro.run,
 * while bEdit with bEditInit loads the tracks into pLeague and shows the editing canvas. LoadFile
 * parses the image with the Read helpers, and SaveFile rebuilds it with the Write helpers, all
 * sharing the cursor nPosition, so each parse or build must start by resetting that cursor.
 * OpenFile supplies the bytes from the record store or from the bundled resource.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Remix implements ItemCommandListener, CommandListener, Runnable
{
	Micro mMicro;

	Display 	mDisplay;
	Form 		fEdit;
	
	StringItem mPlay	= new StringItem("Играть", "", Item.BUTTON); 
	StringItem mEdit 	= new StringItem("Редачить", "", Item.BUTTON);
	
	private static final Command CMD_PLAY = new Command("Play", Command.ITEM, 1);
	private static final Command CMD_EDIT = new Command("Edit", Command.ITEM, 1);
	
	private Command CMD_SAVE 		= new Command("Сохранить",	Command.SCREEN,	1);
	private Command CMD_EXIT 		= new Command("Играть",		Command.SCREEN,	1);
	private Command CMD_LOADORIGINAL= new Command("Сброс",		Command.SCREEN,	1);
	private Command CMD_LEVELNAME = new Command("Название уровня",	Command.SCREEN,	1);
	private Command CMD_CREATELEVEL	= new Command("Создать трек",	Command.SCREEN,	1);
	private Command CMD_GOTOSTART	= new Command("К началу уровня",	Command.SCREEN,	1);
	private Command CMD_NEXTLEAGUE	= new Command("Дальше",	Command.SCREEN,	1);
	
	/**
	 * Written by the UI thread in commandAction and read by the run loop, so volatile makes the
	 * change visible to that loop.
	 */
	public volatile boolean bPlay 	= false;
	public boolean bShow	= true;
	public boolean bEdit	= false;

	boolean bInit			= true;
	boolean bRun			= true;
	/**
	 * Set on the UI thread by CMD_EDIT and cleared by run once the canvas is built, so the editor
	 * is set up once for each request.
	 */
	volatile boolean bEditInit	= false;
	/**
	 * Held true while a level form replaces the canvas, and cleared again when the canvas returns.
	 */
	boolean bLoading		= true;
	
	MyCanvas mCanvas;
	
	Form fLevelName;
	TextField NameField;
	StringItem NameOK = new StringItem("OK", "", Item.BUTTON); 
	Command CMD_NAMEOK = new Command("OK", Command.ITEM, 1);

	Form fCreateLevel;
	TextField LevelPoints;
	TextField PointsDist;
	StringItem LevelOK = new StringItem("OK", "", Item.BUTTON); 
	Command CMD_LEVELOK = new Command("OK", Command.ITEM, 1);
	
	Thread mThread;
	
	/**
	 * Last image parsed by LoadFile; SaveFile builds its own local buffer instead.
	 */
	byte fFile[];

	/**
	 * Exactly three leagues, matching the fixed counts in LoadFile, SaveFile and the
	 * CMD_NEXTLEAGUE wrap.
	 */
	MyLeague pLeague[] = new MyLeague[3];
	
	/**
	 * These two indices select the level that the name form, the create form and CMD_GOTOSTART act
	 * on.
	 */
	int iCurLeague	= 0;
	int iCurLvl		= 0;
	
	/**
	 * Shared read/write cursor into the byte image; every Read and Write helper advances it.
	 */
	int nPosition	= 0;
	int nSize		= 0;
	
	public void Edit(Micro micro, Display display)
	{
		mMicro		= micro;
		mDisplay	= display;
		
		// The thread's run loop builds the mode form, so nothing is shown until it starts.
		mThread = new Thread(this);
		mThread.start();				
	}			

	public void commandAction(Command c, Item item)
	{
		if( c == CMD_PLAY )
		{
			bPlay = true;
			bShow = false;
			
			return;
		}

		if( c == CMD_EDIT )
		{
			bPlay 	= false;
			bShow	= true;
			bEdit	= true;
			
			bEditInit = true;
			
			return;
		}		
		
		if( c == CMD_NAMEOK )
		{
			pLeague[iCurLeague].pLevels[iCurLvl].Name = NameField.getString();
			mDisplay.setCurrent( mCanvas );
			bLoading = false;
			return;
		}

		if( c == CMD_LEVELOK )
		{
			// the form stays until both fields hold numbers and the track has a point
			short nPoints;
			int nDist;
			try
			{
				// A count above 32767 wraps on the cast to short and can turn negative, which the
				// check below then rejects.
				nPoints = (short)Integer.parseInt( LevelPoints.getString() );
				nDist = Integer.parseInt( PointsDist.getString() );
			}
			catch( NumberFormatException e )
			{
				return;
			}
			if( nPoints < 1 )
				return;

			pLeague[iCurLeague].pLevels[iCurLvl].nPoints = nPoints;
			// The old point array is dropped and a flat track of nPoints evenly spaced points
			// replaces it.
			pLeague[iCurLeague].pLevels[iCurLvl].pPoints = null;
			pLeague[iCurLeague].pLevels[iCurLvl].pPoints = new POINT2[pLeague[iCurLeague].pLevels[iCurLvl].nPoints];

			// flat track centred around x = 0
			int x 	= -pLeague[iCurLeague].pLevels[iCurLvl].nPoints/2*nDist;

			for( int i = 0; i < pLeague[iCurLeague].pLevels[iCurLvl].nPoints; i++ )
			{
				pLeague[iCurLeague].pLevels[iCurLvl].pPoints[i] = new POINT2();
				pLeague[iCurLeague].pLevels[iCurLvl].pPoints[i].x = x + i*nDist;
				pLeague[iCurLeague].pLevels[iCurLvl].pPoints[i].y = 0;				
			}

			// The start sits 20 units in from the left end, for example -580 when x is -600, and
			// the finish mirrors it at 580.
			pLeague[iCurLeague].pLevels[iCurLvl].x0		= x + 20;
			pLeague[iCurLeague].pLevels[iCurLvl].y0		= 15;

			pLeague[iCurLeague].pLevels[iCurLvl].EndX	= -x - 20;
			pLeague[iCurLeague].pLevels[iCurLvl].EndY	= 0;
			
			mDisplay.setCurrent( mCanvas );
			bLoading = false;
			
			return;
		}
	}
	
	public void commandAction(Command c, Displayable d) 
	{
		// the form's own commands: the phone may give its string items no focus
		if( c == CMD_PLAY || c == CMD_EDIT )
		{
			commandAction( c, mPlay );
			return;
		}

		if( c == CMD_SAVE )
		{
			SaveFile();
			return;
		}
		
		if( c == CMD_EXIT )
		{
			bPlay 	= true;
			bShow	= false;
			bEdit	= false;
			return;
		}
		
		if( c == CMD_LOADORIGINAL )
		{
			// bLoading brackets the reload so it is true while pLeague is being replaced.
			bLoading = true;
			LoadFile( true );
			bLoading = false;
			return;
		}		
		
		if( c == CMD_LEVELNAME )
		{
			bLoading = true;
			
			fLevelName	= new Form("Level name");
			// The field allows at most 20 characters, which keeps the name short in the saved
			// image.
			NameField	= new TextField("Name: ", pLeague[iCurLeague].pLevels[iCurLvl].Name, 20, TextField.ANY);
			
			fLevelName.append( NameField );
			fLevelName.append( NameOK );
			
			NameOK.setItemCommandListener( this );
			NameOK.setDefaultCommand( CMD_NAMEOK );		
			
			mDisplay.setCurrent(  fLevelName );
			
			return;
		}

		if( c == CMD_CREATELEVEL )
		{
			bLoading = true;
			
			fCreateLevel	= new Form("Create level");
			LevelPoints		= new TextField("Points count: ", Integer.toString( 30 ), 3, TextField.NUMERIC);
			PointsDist		= new TextField("Distantion: ", Integer.toString( 40 ), 3, TextField.NUMERIC);
			
			fCreateLevel.append( LevelPoints );
			fCreateLevel.append( PointsDist );
			
			fCreateLevel.append( LevelOK );
			
			LevelOK.setItemCommandListener( this );
			LevelOK.setDefaultCommand( CMD_LEVELOK );
			
			mDisplay.setCurrent( fCreateLevel );
			
			// Cleared here while the form is still up, and cleared again by CMD_LEVELOK.
			bLoading = false;
			
			return;
		}
		
		if( c == CMD_GOTOSTART )
		{	
			// Centres the view on the start point: with w = 240, Zoom = 100 and x0 = -580, cX =
			// 120 + 580 = 700; y is added because screen y grows downward.
			mCanvas.cX = mCanvas.w/2 -  mCanvas.Zoom*pLeague[iCurLeague].pLevels[iCurLvl].x0/100;
			mCanvas.cY = mCanvas.h/2 +  mCanvas.Zoom*pLeague[iCurLeague].pLevels[iCurLvl].y0/100;
			return;
		}

		if( c == CMD_NEXTLEAGUE )
		{
			iCurLeague++;
			// Cycles 0, 1, 2, 0; iCurLvl is left as it is.
			if( iCurLeague > 2 )
				iCurLeague = 0;
			return;
		}
	}	

	public byte[] OpenFile( String fileName, boolean bOriginal )
	{
		// The cursor is reset so LoadFile can parse the returned buffer from its first byte.
		nPosition = 0;
		
		byte buf[] 	= new byte[1024*1];
		RecordStore r = null;
		boolean bFound = true;
		
		try
		{
			// Opened without creating it first, so a missing store can be told apart and seeded
			// below.
			r = RecordStore.openRecordStore( fileName, false );
		}
		catch( RecordStoreNotFoundException e1 )
		{
			bFound = false;
			System.out.println("Not exist");
			try
			{
				r = RecordStore.openRecordStore( fileName, true );
			}
			catch( RecordStoreException e2 ) {}
		}
		// a store that can't be opened is not read: the shipped tracks are
		catch( RecordStoreException e ) { bFound = false; }
		
		// The bundled resource is read when the caller asks for it or when the store did not
		// exist.
		if( bOriginal || !bFound )
		{
			System.out.println("Reading from file");
			try
			{
				InputStream inputStream	= null;
				// getResourceAsStream needs a leading slash for an absolute path, so one is added
				// when the name lacks it.
				if( fileName.charAt( 0 ) == '/' )
				{
					inputStream = this.getClass().getResourceAsStream( fileName );
				}
				else
				{
					inputStream = this.getClass().getResourceAsStream( "/" + fileName );
				}
				
				// first pass only counts the bytes of the resource
				int val	= 0;
				nSize = 0;
				
				while( val != -1 )
				{
					val = inputStream.read();
	
					if( val == -1 )
						break;
					
					nSize++;
				}
				
				// The resource length is not known in advance, so the stream is read once to count
				// bytes, then reopened and read again into an array of exactly that size.
				buf = new byte[nSize];
				
				inputStream.close();
				
				if( fileName.charAt( 0 ) == '/' )
				{
					inputStream = this.getClass().getResourceAsStream( fileName );
				}
				else
				{
					inputStream = this.getClass().getResourceAsStream( "/" + fileName );
				}
		
				for( int i = 0; i < nSize; i++ )
				{
					buf[i] = (byte)inputStream.read();
				}
				
				inputStream.close();
			}
			catch( IOException e ) {}
			
			try
			{
				// Only an empty store gets the resource bytes, so in a new store they become
				// record 1; a reset does not overwrite saved edits.
				if( r != null && r.getNumRecords() == 0 )
					r.addRecord( buf, 0, nSize );
			}
			catch( RecordStoreNotOpenException e ) {}
			catch( RecordStoreFullException e ) {}
			catch( RecordStoreException e ) {}
		}
		else
		{
			System.out.println("Reading from RMS Memory");
			try
			{
				// The whole image is kept in record 1.
				buf = r.getRecord( 1 );
			}
			catch( RecordStoreNotOpenException e ) {}
			catch( InvalidRecordIDException e ) {}
			catch( RecordStoreException e ) {}
		}
		
		// After a store read, nSize takes the record length; on the resource path it already holds
		// the counted size.
		if( bFound )
			nSize = buf.length;
		
		System.out.println("File size: " + Integer.toString( nSize ) );
		
		try
		{
			if( r != null )
				r.closeRecordStore();
		}
		catch( RecordStoreNotOpenException e ) {}
		catch( RecordStoreException e ) {}
		
		return buf;
	}

	/**
	 * Big-endian: bytes 00 00 01 02 give 258.
	 */
	public int ReadInt( byte b[] )
	{
		int i0 = b[nPosition++] & 0x000000FF;
		int i1 = b[nPosition++] & 0x000000FF;
		int i2 = b[nPosition++] & 0x000000FF;
		int i3 = b[nPosition++] & 0x000000FF;

		return i0 << 24 | i1 << 16 | i2 << 8 | i3;
	}

	public byte ReadByte( byte b[] )
	{
		return b[nPosition++];
	}

	public void ReadFully( byte b[], byte b2[] )
	{
		for( int i = 0; i < b2.length; i++ )
		{
			b2[i] = b[nPosition++];
		}
	}
	
	public short ReadShort( byte b[] )
	{
		int i0 = b[nPosition++] & 0x000000FF;
		int i1 = b[nPosition++] & 0x000000FF;
		
		return (short)( i0 << 8 | i1 );
	}

	public int SkipBytes( int n )
	{
		nPosition += n;	
		System.out.println( Integer.toString( n ) );
		
		return n;
	}
	
	/**
	 * Every level name and level body is read into pLeague; the header of all three leagues comes
	 * first, then each level body, found through its stored offset.
	 */
	void LoadFile( boolean bOriginal )
	{
		fFile	= OpenFile( "levels1.mrg", bOriginal );

		for( int i = 0; i < 3; i++ )
		{
			pLeague[i] = new MyLeague();
			
			// Each league header starts with its level count, then one offset and a
			// zero-terminated name per level.
			pLeague[i].nLvl = ReadInt( fFile );
			
			pLeague[i].pLevels = new MyLevel[pLeague[i].nLvl];

			for( int j = 0; j < pLeague[i].nLvl; j++ )
			{
				pLeague[i].pLevels[j] = new MyLevel();
				
				pLeague[i].pLevels[j].fPointer = ReadInt( fFile );
				pLeague[i].pLevels[j].Name = "";
				
				// zero-terminated level name
				char c = 0;
				while( true )
				{
					c = (char)ReadByte( fFile );

					if( c == 0 )
						break;
					pLeague[i].pLevels[j].Name += c;						
				}
			}
		}
	
		for( int i = 0; i < 3; i++ )
		{
			for( int j = 0; j < pLeague[i].nLvl; j++ )
			{
				// Jumps to the level body using the offset from the header, so the bodies may sit
				// in any order.
				nPosition = pLeague[i].pLevels[j].fPointer;

				byte ver = ReadByte( fFile );

				int x0 = ReadInt( fFile );
				// Keeps the high 16 bits and multiplies by 8: a stored 0x00050000 becomes 5 << 3 =
				// 40. SaveFile applies (v << 16) >> 3, which turns 40 back into 0x00050000.
				pLeague[i].pLevels[j].x0 = (x0>>16)<<3;

				int y0 = ReadInt( fFile );
				pLeague[i].pLevels[j].y0 = (y0>>16)<<3;

				int EndX = ReadInt( fFile );
				pLeague[i].pLevels[j].EndX = (EndX>>16)<<3;

				int EndY = ReadInt( fFile );
				pLeague[i].pLevels[j].EndY = (EndY>>16)<<3;

				// The first point follows as two full ints; every later point is encoded relative
				// to the one before it.
				pLeague[i].pLevels[j].nPoints = ReadShort( fFile );

				pLeague[i].pLevels[j].pPoints = new POINT2[pLeague[i].pLevels[j].nPoints];
				
				int x = ReadInt( fFile );
				int y = ReadInt( fFile );
				
				pLeague[i].pLevels[j].pPoints[0] = new POINT2();
				
				pLeague[i].pLevels[j].pPoints[0].x = x;
				pLeague[i].pLevels[j].pPoints[0].y = y;
				
				for( int k = 1; k < pLeague[i].pLevels[j].nPoints; k++ )
				{
					pLeague[i].pLevels[j].pPoints[k] = new POINT2();
					
					// points are byte deltas; a -1 marker is followed by absolute int coordinates
					int delta_x = ReadByte( fFile );
					int delta_y = 0;
					
					if( delta_x == -1 )
					{
						// Zeroing x and y lets the two ints that follow act as absolute
						// coordinates through the same addition below.
						x = 0;
						y = 0;
						delta_x = ReadInt( fFile );
						delta_y = ReadInt( fFile );
					}
					else
					{
						delta_y  = ReadByte( fFile );
					}
					
					x  += delta_x;
					y  += delta_y;	
					
					pLeague[i].pLevels[j].pPoints[k].x = x;
					pLeague[i].pLevels[j].pPoints[k].y = y;
				}
			}
		}
	}	
	

		
	/**
	 * Big-endian, the mirror of ReadInt, so a saved image parses back with the same helpers.
	 */
	public void WriteInt( byte b[], int val )
	{
		b[nPosition++] = (byte)( val >> 24 & 0x000000FF );
		b[nPosition++] = (byte)( val >> 16 & 0x000000FF );
		b[nPosition++] = (byte)( val >> 8 & 0x000000FF );
		b[nPosition++] = (byte)( val >> 0 & 0x000000FF );
	}

	public void WriteByte( byte b[], byte val )
	{
		b[nPosition++] = val;
	}
	
	public void WriteShort( byte b[], short val )
	{
		b[nPosition++] = (byte)( val >> 8 & 0x000000FF );
		b[nPosition++] = (byte)( val >> 0 & 0x000000FF );
	}
	
	/**
	 * Rebuilds the whole image from pLeague in the layout LoadFile reads and stores it over record
	 * 1. A first pass sizes the buffer and records each level's body offset; a second pass writes
	 * the bytes. The two passes must count the same fields, or the offsets and buffer length go
	 * wrong.
	 */
	void SaveFile( )
	{
		RecordStore r = null;
		
		try
		{
			r = RecordStore.openRecordStore( "levels1.mrg", false );
		}
		catch( RecordStoreException e ) {}
				
		nPosition	= 0;
		nSize			= 0;
		
		int nPositions[][] 	= new int[3][];
		int nLvlsPos[][]	= new int[3][];
		
		// first pass computes the size of the output and the offset of each level
		for( int i = 0; i < 3; i++ )
		{
			nPositions[i]	= new int[pLeague[i].nLvl];
			nLvlsPos[i]		= new int[pLeague[i].nLvl];
			
			nSize += 4;

			for( int j = 0; j < pLeague[i].nLvl; j++ )
			{
				// Header entries take 4 bytes for the offset plus one byte per name character and
				// a zero terminator.
				nLvlsPos[i][j] = nSize;
				nSize += 4;
				
				for( int k = 0; k < pLeague[i].pLevels[j].Name.length(); k++ )
					nSize++;
				nSize++;
			}
		}
		
		for( int i = 0; i < 3; i++ )
		{
			for( int j = 0; j < pLeague[i].nLvl; j++ )
			{
				// Body offsets start right after the complete header of all three leagues; this
				// value is what the header entry stores.
				nPositions[i][j] = nSize;
				
				// Version byte, four ints for start and finish, a short point count, then two ints
				// for the first point.
				nSize++;
				nSize += 4;
				nSize += 4;
				nSize += 4;
				nSize += 4;
				nSize += 2;
				nSize += 4;
				nSize += 4;
				
				for( int k = 1; k < pLeague[i].pLevels[j].nPoints; k++ )
				{
					int dw = pLeague[i].pLevels[j].pPoints[k].x - pLeague[i].pLevels[j].pPoints[k-1].x;
					int dh = pLeague[i].pLevels[j].pPoints[k].y - pLeague[i].pLevels[j].pPoints[k-1].y;
					
					// A step whose coordinate differences both fit a signed byte takes 2 bytes; a
					// dw of -1 would read back as the 0xFF marker, so it uses the long 9-byte form
					// instead. For example, (0,0) to (10,-3) is 2 bytes, and (0,0) to (-1,5) is 9
					// bytes.
					if( Math.abs( dw ) < 128 && Math.abs( dh ) < 128 && dw != -1 )
					{
						nSize++;
						nSize++;
					}
					else
					{
						nSize++;
						nSize += 4;
						nSize += 4;
					}
				}				
			}
		}
		
		byte fFile[] = new byte[nSize];

		for( int i = 0; i < 3; i++ )
		{
			WriteInt( fFile, pLeague[i].nLvl );
			
			for( int j = 0; j < pLeague[i].nLvl; j++ )
			{
				WriteInt( fFile, nPositions[i][j] );

				for( int k = 0; k < pLeague[i].pLevels[j].Name.length(); k++ )
				{
					// Only the low byte of each character is written, matching the byte-per-char
					// read in LoadFile.
					WriteByte( fFile, (byte)pLeague[i].pLevels[j].Name.charAt( k ) );
				}

				WriteByte( fFile, (byte)0 );
			}
		}

		for( int i = 0; i < 3; i++ )
		{
			for( int j = 0; j < pLeague[i].nLvl; j++ )
			{
				// The same version byte is written for every level; LoadFile reads this byte but
				// does not use it.
				WriteByte( fFile, (byte)0x33 );
				
				int x0		= pLeague[i].pLevels[j].x0;
				int y0		= pLeague[i].pLevels[j].y0;
				int EndX	= pLeague[i].pLevels[j].EndX;
				int EndY	= pLeague[i].pLevels[j].EndY;
				
				x0		= (x0<<16)>>3;
				y0		= (y0<<16)>>3;
				EndX	= (EndX<<16)>>3;
				EndY	= (EndY<<16)>>3;
				
				WriteInt( fFile, x0 );
				WriteInt( fFile, y0 );
				
				WriteInt( fFile, EndX );
				WriteInt( fFile, EndY );
				
				WriteShort( fFile, pLeague[i].pLevels[j].nPoints );
				
				WriteInt( fFile, pLeague[i].pLevels[j].pPoints[0].x);
				WriteInt( fFile, pLeague[i].pLevels[j].pPoints[0].y);
				
				for( int k = 1; k < pLeague[i].pLevels[j].nPoints; k++ )
				{
					int dw = pLeague[i].pLevels[j].pPoints[k].x - pLeague[i].pLevels[j].pPoints[k-1].x;
					int dh = pLeague[i].pLevels[j].pPoints[k].y - pLeague[i].pLevels[j].pPoints[k-1].y;
					
					if( Math.abs( dw ) < 128 && Math.abs( dh ) < 128 && dw != -1 )
					{
						WriteByte( fFile, (byte)dw );
						WriteByte( fFile, (byte)dh );
					}
					else
					{
						// The marker is followed by absolute coordinates, not deltas, since
						// LoadFile zeroes x and y before adding them.
						WriteByte( fFile, (byte)0xFF );
						int x = pLeague[i].pLevels[j].pPoints[k].x;
						int y = pLeague[i].pLevels[j].pPoints[k].y;
						
						WriteInt( fFile, x );
						WriteInt( fFile, y );
					}
				}
			}
		}
		
		System.out.println( nSize );
		
		try
		{
			// The store was opened without creation, so this relies on OpenFile having created and
			// seeded record 1.
			r.setRecord(1, fFile, 0, nSize);
		}
		catch( RecordStoreException e )
		{
			// the edits are not stored: the user is told
			mDisplay.setCurrent( new Alert( "Не сохранено", e.toString(), null, AlertType.ERROR ), mCanvas );
		}
		try
		{
			r.closeRecordStore();		
		}
		catch( RecordStoreException e ) {}
	}
	
	/**
	 * Runs until bRun is cleared or the game is quitting, acting on the flags set from the command
	 * callbacks.
	 */
	public void run()
	{
		while( bRun && !mMicro.quitting )
		{
			if( bInit )
			{
				fEdit = new Form("Edit");
				mDisplay.setCurrent(  fEdit );
				
				// The buttons fire their commands through the item listener, and the same commands
				// are added to the form for phones where the items cannot take focus.
				mPlay.setDefaultCommand(CMD_PLAY);
				mEdit.setDefaultCommand(CMD_EDIT);
				
				mPlay.setItemCommandListener(this);
				mEdit.setItemCommandListener(this);
				
				fEdit.append("Select mode");
				fEdit.append( mPlay );
				fEdit.append( mEdit );
				
				fEdit.addCommand( CMD_PLAY );
				fEdit.addCommand( CMD_EDIT );
				fEdit.setCommandListener( this );
				
				bInit = false;
			}

			if( bPlay )
			{
				// Play is handed to the game on this same thread, so the loop resumes only when
				// mMicro.run returns.
				mMicro.run();
			}
			
			if( bEdit && bEditInit )
			{
				// Stored edits are read if present, so an edit session continues from the last
				// save.
				LoadFile( false );
				
				mCanvas = new MyCanvas();
				mCanvas.mRemix = this;
				
				mDisplay.setCurrent( mCanvas );

				mCanvas.setFullScreenMode( true );

				mCanvas.addCommand( CMD_SAVE );
				mCanvas.addCommand( CMD_EXIT );
				mCanvas.addCommand( CMD_LOADORIGINAL );
				mCanvas.addCommand( CMD_LEVELNAME );
				mCanvas.addCommand( CMD_CREATELEVEL );
				mCanvas.addCommand( CMD_GOTOSTART );
				mCanvas.addCommand( CMD_NEXTLEAGUE );
				
				mCanvas.setCommandListener( this );

				// Both flags are cleared only once the canvas and its commands are ready.
				bEditInit 	= false;
				bLoading 	= false;
			}
		}
	}	
}
