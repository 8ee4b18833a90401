/*
 * Stores a fixed list of game entries in a MIDP record store named "box" and reads and updates
 * them by record ID. The store's record IDs follow a set layout: two header records, then three
 * records per game. getGame, getGameCount and getCurrentGame open the store on first use, and
 * openRecordStore seeds it through initRecords when it does not exist. The other accessors need
 * the store already open. They also check indexes against gameCount, which only getGame loads, so
 * getGame must run first; until then gameCount is 0 and any nonzero index is rejected.
 */
package com.ixbenix.yyh;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class BoxDB {
	private static final String STORE_NAME = "box";
	/**
	 * Total number of games, cached from record 2 by getGame.
	 */
	private int gameCount = 0;
	private RecordStore recordStore = null;
	
	public BoxDB(){}
	
	/**
	 * Initializes the records of Record Store
	 */
	public void initRecords() {
		// three records in the Record Store for one game
		// record[1] ---- number of the current game
		// record[2] ---- number of total games
		// record[3n] ---- the nth game
		// record[3n+1] ---- the nth game detail
		// record[3n+2] ---- the nth game's save
		String game[] = new String[10];
		game[0] = "4.00204003340200000102";
		game[1] = "5.2210022300405040032200022";
		game[2] = "5.4000412300003020323040004";
		game[3] = "6.222000204400202620202330203002220002";
		game[4] = "4.00000020204035005001";
		game[5] = "5.0002260300025005000000022";
		game[6] = "5.2010205400003204203000022";
		game[7] = "6.220022206022000322004050203020222000";
		game[8] = "5.010402020302440322023022000222";
		game[9] = "5.400000223000203322200002640002";

		// Entries without detail are set to "" so that addRecord never receives null.
		String gameDetail[] = new String[game.length];
		for(int i = 0 ; i < gameDetail.length ; ++i){
			gameDetail[i] = "";
		}
		
		gameDetail[0] = "14411367224531824523323311888";
		gameDetail[1] = "42277224531881136";
		gameDetail[2] = "14442261113332222448333114631114442222371183224415523331144822354177";
		gameDetail[3] = "133222885522331114814422274111332261133222424457111144222723544111332332228244114117744223352422355";
		
		
		// Passing true creates the store if it is missing, which is the case when openRecordStore
		// falls back to this method.
		try {
			recordStore = RecordStore.openRecordStore(STORE_NAME, true );
		} catch (RecordStoreException rse) {
		    System.err.println(rse.toString());
		}

		// In a new store addRecord hands out IDs from 1 upward, so the order of these adds fixes
		// the layout. For example, game[0] gets IDs 3, 4 and 5, and getGame(1) reads record 1*3 =
		// 3.
		addRecord("1", recordStore);    // the number of the current game
		addRecord(String.valueOf(game.length), recordStore);    // the number of total games
		
		for(int i = 0 ; i < game.length ; ++i){
			addRecord(game[i], recordStore);
			addRecord(gameDetail[i], recordStore);
			addRecord("", recordStore);
		}
	}
	
	/**
	 * Passing false means a missing store raises RecordStoreNotFoundException, which triggers
	 * seeding instead of creating an empty store.
	 */
	public void openRecordStore(){
		try {
			recordStore = RecordStore.openRecordStore( STORE_NAME, false );
		} catch( RecordStoreNotFoundException nfe ) {
		    System.err.println(nfe.toString());
		    initRecords();
		} catch( RecordStoreException rse ) {
		    System.err.println(rse.toString());
		}
	}
	
	public String getGame(int index){
		String result = null;
		if(recordStore == null){
			openRecordStore();
		}
		try {			
			gameCount = Integer.parseInt(new String(recordStore.getRecord(2)));
			// An index of 0 selects the current game, whose number is stored as text in record 1.
			// That text must parse as a decimal integer.
			if( index == 0 ){
				index = Integer.parseInt(new String(recordStore.getRecord(1)));
			}else if(index > gameCount){
				return "no game of " + index + ", the max game is " + gameCount;
			}
			// An index below 0 gives a negative ID, so getRecord throws and the error text below
			// is returned.
			result = new String(recordStore.getRecord(index * 3));
		} catch ( RecordStoreException rse ) {
		    System.err.println(rse.toString());
		    // Failures come back as readable text in place of data, so callers can only tell them
		    // apart by their content.
		    return "a error occured ";
		}
		return result;
	}
	
	public String getGameDetail(int index){
		String result = null;
		try {
			if( index == 0 ){
				index = Integer.parseInt(new String(recordStore.getRecord(1)));
			}else if(index > gameCount){
				return "no game of " + index + ", the max game is " + gameCount;
			}
			result = new String(recordStore.getRecord(index * 3 + 1));
		} catch( RecordStoreException rse ) {
		    System.err.println(rse.toString());
		    return "a error occured ";
		}
		return result;
	}
	
	public String getGameCount(){
		String result = null;
		try {
			if(recordStore == null){
				openRecordStore();
			}
			result = new String(recordStore.getRecord(2));
		} catch( RecordStoreException rse ) {
		    System.err.println(rse.toString());
		    return "a error occured ";
		}
		return result; 
	}
	
	public String getCurrentGame(){
		String currentGame = null;
		try {
			if(recordStore == null){
				openRecordStore();
			}
			currentGame = new String(recordStore.getRecord(1));
		} catch( RecordStoreException rse ) {
		    System.err.println(rse.toString());
		    return "a error occured ";
		}
		return currentGame; 
	}
	
	public String getGameNote(int index){
		String gameNote = null;
		try {
			if( index == 0 ){
				index = Integer.parseInt(new String(recordStore.getRecord(1)));
			}else if(index > gameCount){
				return "no game of " + index + ", the max game is " + gameCount;
			}
			// getRecord returns null for a record stored with no bytes, and that case is mapped to
			// "".
			byte[] note = recordStore.getRecord(index * 3 + 1);
			gameNote = note != null ? new String(note) : "" ;
		} catch( RecordStoreException rse ) {
		    System.err.println(rse.toString());
		    return "a error occured ";
		}
		return gameNote;
	}
	
	public String getGameSave(int index){
		String gameSave = null;
		try {
			if( index == 0 ){
				index = Integer.parseInt(new String(recordStore.getRecord(1)));
			}else if(index > gameCount){
				return "no game of " + index + ", the max game is " + gameCount;
			}
			// Save records are seeded as "", so before any setGameSave call this read yields null
			// and the method returns "".
			byte[] save = recordStore.getRecord(index * 3 + 2);
			gameSave = save != null ? new String(save) : "" ;
		} catch( RecordStoreException rse ) {
		    System.err.println(rse.toString());
		    return "a error occured ";
		}
		return gameSave;
	}
	
	public void setCurrentGame(String recordID){
		try {
			// The value must be decimal digits, because every index-0 lookup parses record 1 with
			// Integer.parseInt.
			recordStore.setRecord(1, recordID.getBytes(), 0, 
					recordID.getBytes().length);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 1 after the save is written, and 0 when the index exceeds gameCount or the store
	 * fails.
	 */
	public int setGameSave(int index, String gameSave){
		try {
			if( index == 0 ){
				index = Integer.parseInt(new String(recordStore.getRecord(1)));
			}else if(index > gameCount){
				return 0;
			}
			recordStore.setRecord(index * 3 + 2, gameSave.getBytes(), 0, gameSave.getBytes().length);
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return 0;
		}
		return 1;
	}
	
	/**
	 * Returns the ID that the store assigned, or 0 if the add threw.
	 */
	private int addRecord( String s, RecordStore r ) {
		int id = 0;
		try {
			id = r.addRecord( s.getBytes(), 0, s.getBytes().length);
		} catch(RecordStoreException rse) {
		    System.err.println(rse.toString());
		    try {
			r.deleteRecord(id);
		    } catch (Exception e) {
			System.err.println(e.toString());
		    }
		}
		return id;
	}
	
	public void closeRecordStore(){
		try {
			recordStore.closeRecordStore();
		} catch( RecordStoreException rse ) {
		    System.err.println(rse.toString());
		}
	}
}
