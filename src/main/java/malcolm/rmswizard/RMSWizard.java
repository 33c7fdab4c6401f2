package malcolm.rmswizard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import malcolm.tar.ParseException;
import malcolm.tar.TarFile;
import malcolm.tar.TarPacker;
import malcolm.tar.TarParser;

/** 
 * Export and import Record Stores
 */
public class RMSWizard extends MIDlet implements CommandListener{
	private Display display;
	private List storeList;
	
	private Form pathForm=new Form("Выберите путь");
	private TextField pathField=new TextField("Путь к файлу\n(расширение ставится автоматически)", "c:/", 120, TextField.URL);
	private Command exitCommand=new Command("Выход", Command.EXIT, 5);
	
	private Command restoreArchiveCommand=new Command("Восст. все", "Восст. из архива", Command.SCREEN, 3);
	private Command saveAllCommand=new Command("Сохр. все", Command.SCREEN, 0);
	private Command saveSelectedCommand=new Command("Сох. выд.", Command.SCREEN, 1);
	private Command restoreCommand=new Command("Восстан.", Command.SCREEN, 2);
	private Command backCommand=new Command("Назад", Command.BACK, 5);
	
	public void startApp() {
		display=Display.getDisplay(this);
		
		if( pathForm.size()==0 ) // a resume runs startApp again, and the field is already there
			pathForm.append(pathField);
		pathForm.addCommand(backCommand);
		pathForm.setCommandListener(this);
		
		String names[];
		// With no stores yet, the list offers only restore and exit. The save commands are added
		// once a restore succeeds.
		if( (names=RecordStore.listRecordStores())==null ) {
			storeList=new List("Хранилища", List.MULTIPLE);
		} else {
			storeList=new List("Хранилища", List.MULTIPLE, names, null);
			storeList.addCommand(saveAllCommand);
			storeList.addCommand(saveSelectedCommand);
		}
		storeList.addCommand(restoreArchiveCommand);
		storeList.addCommand(restoreCommand);
		storeList.addCommand(exitCommand);
		storeList.setCommandListener(this);

		display.setCurrent(storeList);
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
	
	/**
	 * Отображение окна с ошибкой
	 */
	private void showError(Exception e) {
		e.printStackTrace();
		
		Alert alert=new Alert(
				"Произошла ошибка",
				e.getClass().getName()+":\n"+e.getMessage(),
				null,
				AlertType.ERROR);
		// After the alert is dismissed, the store list is shown again.
		display.setCurrent(alert, storeList);
	}
	
	/**
	 * Сохранить все хранилища в tar
	 * @param fileName - имя файла; расширение .tar добавляется, если его нет
	 * @throws RecordStoreException если хранилище не найдено или не открыто
	 * @throws IOException если какая-то проблема с файлом
	 */
	private void saveAllStores(String fileName) throws IOException, RecordStoreException {
		
		// Each store becomes one tar entry named after the store plus .rsb. The entry holds the
		// same header-prefixed bytes as a single .rsb file, so either kind can be restored through
		// stripBackupHeader.
		String storeNames[]=RecordStore.listRecordStores();
		Vector tarFiles=new Vector(storeNames.length);
		
		for(int i=0; i<storeNames.length; i++) {
			TarFile tf=new TarFile(
				storeNames[i]+".rsb", 
				new Date(System.currentTimeMillis()), 
				System.getProperty("javax.microedition.platform"),  
				addBackupHeader(RecordStoreIO.toByteArray( storeNames[i] ))
			);
			tarFiles.addElement( tf );
		}
		
		fileName+=fileName.endsWith(".tar")?"":".tar"; // добавляем расширение файла

		FileConnection fc=null;
		DataOutputStream dos=null;
		try {
			// FileConnection.create fails on an existing file, so a file of that name is removed
			// first and then replaced.
			if( (fc=(FileConnection)Connector.open(fileName)).exists() )
				fc.delete(); // удалить файл, если такой уже есть
			fc.create();
			TarPacker packer=new TarPacker( dos=fc.openDataOutputStream(), tarFiles );
			packer.packFiles();
		} finally {
			// The stream is closed before the connection that opened it.
			if(dos!=null)
				dos.close();
			if(fc!=null)
				fc.close();
		}

	}
	
	/**
	 * Восстановить все хранилища из tar файла
	 * @param fileName - полный путь к файлу с расширением
	 * @throws RecordStoreException если хранилище не удалось открыть или создать
	 * @throws IOException если какая-то проблема с файлом
	 * @throws InvalidRMSDataException если файл tar повреждён
	 */
	private void restoreAllFromTar(String fileName) throws IOException, InvalidRMSDataException, RecordStoreException {
		DataInputStream dis=Connector.openDataInputStream(fileName);
		try {
			TarParser parser=new TarParser(dis, false);
			Enumeration e=parser.getAllFiles();
			
			while( e.hasMoreElements() ) {
				TarFile tarFile=(TarFile)e.nextElement();
				// Each entry is restored under the store name inside its data, not under the entry
				// name. An existing store of that name is replaced.
				RecordStoreIO.createStore(stripBackupHeader(tarFile.getData()));
			}
			
		} catch (ParseException p) {
			p.printStackTrace();
			// A damaged tar is reported as the same exception as a bad backup header.
			throw new InvalidRMSDataException(p.getMessage());
		} finally {
			dis.close();
		}
	}
	
	/**
	 * Записать хранилище в файл						
	 * @param storeName - имя хранилища, которое надо записать в файл
	 * @param fileName - имя файла; расширение .rsb добавляется, если его нет
	 * @throws IOException если какая-то проблема с файлом
	 * @throws RecordStoreException если хранилище не найдено или не открыто
	 */
	private void saveStoreToFile(String storeName, String fileName) throws IOException, RecordStoreException {
		if( !fileName.endsWith(".rsb") )
			fileName+=".rsb";
		FileConnection fc=null;
		DataOutputStream dos=null;
		try {
			if( (fc=(FileConnection)Connector.open(fileName)).exists() ) {
				fc.delete(); // если файл уже был, то надо сначала его уничтожить
			}
			fc.create();
			dos=fc.openDataOutputStream();
			dos.write(addBackupHeader(RecordStoreIO.toByteArray(storeName)));
		} finally{
			if(dos!=null)
				dos.close();
			if(fc!=null)
				fc.close();
		}
		
	}
	
	/**
	 * Восстановить хранилище из файла
	 * @throws RecordStoreException если хранилище не удалось открыть или создать
	 * @throws IOException если какая-то проблема с файлом
	 * @throws InvalidRMSDataException если файл повреждён 
	 */
	private void restoreStoreFromFile(String fileName) throws InvalidRMSDataException, RecordStoreException, IOException {
		DataInputStream dis=Connector.openDataInputStream(fileName);
		try {
			// available() may tell less than the file holds, so the file is read to its end
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			byte chunk[]=new byte[1024];
			for(int n; (n=dis.read(chunk))!=-1; )
				baos.write(chunk, 0, n);
			byte buffer[]=baos.toByteArray();
			// The file must begin with the header that addBackupHeader writes.
			RecordStoreIO.createStore(stripBackupHeader(buffer));
		} finally {
			dis.close();
		}
	}
	
	/**
	 * Prefixes data with a 16-byte marker: the int 0xFADEDEAD in big-endian order (4 bytes), then
	 * "Store Backup" in the default encoding (12 bytes). A 100-byte store dump becomes 116 bytes.
	 */
	private static byte[] addBackupHeader(byte data[]) {
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(baos);

		try {
			dos.writeInt(0xFADEDEAD);
			dos.write( "Store Backup".getBytes() );
			dos.write(data);
			dos.close();
			baos.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
		
		return baos.toByteArray();
	}
	
	/**
	 * Checks and removes the header written by addBackupHeader. A different marker or data too
	 * short to hold the header gives InvalidRMSDataException.
	 */
	private static byte[] stripBackupHeader(byte data[]) throws InvalidRMSDataException {
		byte result[]=null;
		
		ByteArrayInputStream bais=new ByteArrayInputStream(data);
		DataInputStream dis=new DataInputStream(bais);

		try {
			int magic1=dis.readInt();
			byte magic2buf[]=new byte["Store Backup".getBytes().length];
			dis.read( magic2buf );
			String magic2=new String( magic2buf );
			if( magic1!=0xFADEDEAD || !magic2.equals("Store Backup") )
				throw new InvalidRMSDataException("Magic strings doesn't match");
			// Everything after the header: 116 bytes in gives 100 bytes out.
			result=new byte[ data.length - 4 - magic2buf.length ];
			dis.readFully(result);
			dis.close();
			bais.close();
		} catch(IOException e) {
			e.printStackTrace();
			throw new InvalidRMSDataException("Data is shorter than the header");
		}
		
		return result;
	}

	public void commandAction(Command c, Displayable d) {
		if( d==storeList ) {
			if( c==exitCommand ) {
				notifyDestroyed();
			} else if( c==saveSelectedCommand && 
						storeList.getSelectedFlags( new boolean[storeList.size()] )==0 ) {
					display.setCurrent( new Alert(
						"Ничего не выбрано", "Необходимо что-то выбрать", null, AlertType.INFO) ); // queued, so it comes after the list that MicroEmulator's menu shows again
			} else {	
				// The form carries only the command that opened it, so the form's handler knows
				// which action to run.
				pathForm.removeCommand(saveAllCommand);
				pathForm.removeCommand(saveSelectedCommand);
				pathForm.removeCommand(restoreCommand);
				pathForm.removeCommand(restoreArchiveCommand);
				pathForm.addCommand(c);
				
				if( c==saveSelectedCommand ) {
					pathField.setLabel("Папка назначения");
				} else if( c==saveAllCommand ) {
					pathField.setLabel("Путь к файлу\n(расширение ставится автоматически)");
				} else if( c==restoreCommand || c==restoreArchiveCommand ) {
					pathField.setLabel("Полный путь к файлу\n(с расширением)");
				}

				// The path is reset for every action, whatever was typed last time.
				pathField.setString("c:/");
				display.setCurrent(pathForm);
			}
		} else if( d==pathForm ) {
			if( c==backCommand ) {
				display.setCurrent(storeList);
			} else {
				// File and record store work runs off the event thread, since file access can
				// block (for example on a permission prompt) and commandAction should return
				// quickly.
				new Thread(new Runnable() {
					private final Command cmd;
					{
						cmd=c;
					}
					
					public final void run() {
						try {
							if( cmd==getSaveAllCommand() ) {
								saveAllStores("file:///" + getPathField().getString());
							} else if( cmd==getSaveSelectedCommand() ) {
								boolean flags[]=new boolean[ getStoreList().size() ];
								getStoreList().getSelectedFlags(flags);
								for(int i=0; i < flags.length; i++) {
									if( flags[i]==false )
										continue;
									// The store name is also the file name, and saveStoreToFile
									// adds .rsb.
									String fileName=getStoreList().getString(i);
									// тут надо сделать искусственное разделение файла и папки
									String temp=getPathField().getString();
									// Here the field is a folder, so a missing trailing slash is
									// added before the file name.
									if( !temp.endsWith("/") )
										temp=temp.concat("/");
									saveStoreToFile(fileName, "file:///" + temp + fileName);
								}
							} else if( cmd==getRestoreCommand() ) {
								restoreStoreFromFile("file:///" + getPathField().getString());
								// There is now at least one store, so saving becomes possible.
								// Adding a command already on the list has no effect.
								getStoreList().addCommand(getSaveSelectedCommand());
								getStoreList().addCommand(getSaveAllCommand());
								listStores();
							} else if( cmd==getRestoreArchiveCommand() ) {
								restoreAllFromTar("file:///" + getPathField().getString());
								getStoreList().addCommand(getSaveSelectedCommand());
								getStoreList().addCommand(getSaveAllCommand());
								listStores();
							}
							getDisplay().setCurrent( getStoreList() );
						} catch (Exception e) {
							showError(e);
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Показать в списке хранилища, какие есть сейчас
	 */
	private void listStores() {
		// listRecordStores gives null when there are no stores.
		String names[]=RecordStore.listRecordStores();
		storeList.deleteAll();
		for(int i=0; names!=null && i<names.length; i++)
			storeList.append(names[i], null);
	}

	public Command getSaveAllCommand() {
		return saveAllCommand;
	}

	public TextField getPathField() {
		return pathField;
	}
	
	public Command getSaveSelectedCommand() {
		return saveSelectedCommand;
	}
	
	public List getStoreList() {
		return storeList;
	}

	public Command getRestoreCommand() {
		return restoreCommand;
	}

	public Command getRestoreArchiveCommand() {
		return restoreArchiveCommand;
	}
	
	public Display getDisplay() {
		return display;
	}
	
}
