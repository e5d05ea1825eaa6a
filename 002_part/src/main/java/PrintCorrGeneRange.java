import exception.FatalException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.security.AccessControlException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class PrintCorrGeneRange {

    /**
     * Each element is an ArrayList of three Longs: taxid, its distinct gene count, and the 1-based
     * position of the first gene not yet given to a machine.
     */
    private static ArrayList taxIdArrList = new ArrayList();
    private static long    noOfMachines;
    private static String  dbURL;
    private static String  driverName;
	private static String user;
	private static String passwd;
    private static String dbType;
    
    private static long rangeCount;
	private static int taxid;
	private static String orgName;
	private static String geneCountForTaxid;
	private static PrintWriter logger;
	private static String corrConfigFile;
	private static boolean ifCalcCorrRanges = false;
	private static Connection sConnection;
	private static PrintWriter prOutFile;
	
	public static void main(String[] args){

			try{
				// Both files are truncated on every run.
				prOutFile = new PrintWriter(new FileOutputStream("TaxIdRanges.txt", false));
				logger = new PrintWriter(new FileOutputStream("correlationGeneRange.log", false));
				
				logger.println("inside main");
				processCommandArguments(args);
				
				logger.println("exiting main");
				
				sConnection = connect(driverName, dbURL, user, passwd);
				
				calcRanges();
				
				sConnection.close();
			}catch(FatalException fexcp){
				logger.println("FatalException: " + fexcp);
			}catch(SQLException sqlexcp){
				logger.println("SQLException: " + sqlexcp);
			}catch(FileNotFoundException fnf){
				// The log is not open yet, so the error goes to the console.
				System.out.println("FileNotFoundException: " + fnf);
				System.exit(1);
			}catch(AccessControlException acexcp){
				System.out.println(" There are insufficient file creation permissions in current directory. \n AccessControlException: " + acexcp);
				System.exit(1);
			}
			
			logger.close();
			prOutFile.close();
	}
	
	/* End of main */
	
	/********************************************************************/
	/* Process command line arguments:
	   noOfMachines user password driverName dbURL dbType
	*/
	private static void processCommandArguments (String	argv[]) {
		
		// Arguments in order: noOfMachines, user, password, driverName, dbURL, dbType.
		if (argv.length < 6) {
			logger.println("Insufficient arguments");
			logger.close();
			System.exit(1);
		}
		
		noOfMachines = Long.valueOf(argv[0]).longValue();
		logger.println("The no of machines is : " + noOfMachines);
		user = argv[1];
		passwd = argv[2];
		driverName = argv[3];
		dbURL = argv[4];
		dbType = argv[5];
		
		logger.println("User: " + user);
		// The password is masked and never written to the log.
		logger.println("Password: " + " " + "********");
		logger.println("Driver: " + " " + driverName);
		logger.println("dbURL: " + " " + dbURL);
		logger.println("Database type: " + dbType);
	}
	
	/* End of processCommandArguments */
	
    /**************************************************************************************************************/
    /** This method more or less centralizes all database connectivity.  It is
     ** used to locate and automatically load the DBMS driver class, establish a connection and
     * any type of post connection modifications.
     * @exception FatalException if failed loading DBMS class or failed connecting to the DBMS.
     * Programmer must close connection.
     **/
	public static Connection connect(String driverName, String dbURL, String userName, String passWord) throws FatalException {
	    	
	        Connection connect = null;
	    		
	    		/* load the driver class */
	    		try{
	    			logger.println("Driver name: " + driverName);
	    			logger.println("dbURL name: " + dbURL);
	    			logger.println("UserId: " + userName);
	    			logger.println("Password: " + "********");
	    			Class.forName(driverName);
	    		}catch(ClassNotFoundException e) {
	    			throw new FatalException("driver " + driverName + " not found");
	    		}
	    		/* connect to the database */
	    		try{
	    			connect = DriverManager.getConnection(dbURL, userName, passWord);
	    			logger.println("connection successful");
	    			// Auto-commit is off, and this program only reads.
	    			connect.setAutoCommit(false);
	    		}catch(SQLException sqlEx) {
	    			sqlEx.printStackTrace();
	    			throw new FatalException("SQLException: " + sqlEx.getMessage());
	    		}
	    		return(connect);
	}
	/* end of method connect*/
	
	/* Looks up the gene id at the given position among the distinct gene ids of a taxid */
	private static long getEndGeneID(long taxId, long currentLimit) throws SQLException{
		
		logger.println("Getting GeneId for taxid=" + taxId + " GeneidCount : " + currentLimit);
			// The Oracle query keeps rows with ROWNUM < currentLimit+1, so MAX returns the gene id
			// at position currentLimit. With 3, the first three distinct ids are kept and the
			// third is returned.
			currentLimit = currentLimit + 1;
			Statement stmt = sConnection.createStatement();
			long endGeneId = 0;
			ResultSet endGeneIdRS = null;
			
			// dbType must be Oracle or MySQL. Any other value throws an SQLException.
			if(dbType.equalsIgnoreCase("Oracle"))
			{
				endGeneIdRS = stmt.executeQuery("SELECT MAX(GPI_GENEID)" +
						"FROM (SELECT GPI_GENEID FROM (SELECT DISTINCT GPI_GENEID FROM " 
						+"GENE_PMIDS WHERE GPI_LOCAL_TAXID = "+ taxId +
	                    " ORDER BY GPI_GENEID) WHERE ROWNUM < "+currentLimit +")");
			}
			else if(dbType.equalsIgnoreCase("MySQL"))
			{
				// OFFSET skips the genes before the position, currentLimit - 2 of them.
				endGeneIdRS = stmt.executeQuery("SELECT DISTINCT GPI_GENEID " +
						"FROM GENE_PMIDS WHERE GPI_LOCAL_TAXID = "+ taxId +
						" order by GPI_GENEID LIMIT 1 OFFSET "+ (currentLimit - 2));
			}
			else
				throw new SQLException("Unsupported database type: " + dbType);
			endGeneIdRS.next();
			endGeneId = endGeneIdRS.getLong(1);
			stmt.close();
			
			return endGeneId;
	}
	
	private static void calcRanges(){
		
		long dividedWeight = 0;
		long currentWeight = 0;
		int countTaxId = 0;
		long resultGeneId = 0;
		long endTaxId = -1;
		long endGeneIdCount = -1;
		long startGeneId = -1;
		long endGeneId = -1;
		
		dividedWeight = populateTaxArrList();
		
		logger.println("Divided Weight:" + dividedWeight);
		
		if(taxIdArrList.size() == 0){
			logger.println("The table GENE_PMIDS is empty. Please load this table before you can execute this program");
			logger.close();
			System.exit(1);
		}
		
		/* Print header of the output file */
		prOutFile.println("StartTaxid\tEndTaxid\tStart-GeneId\tEndGeneId");
		
		for(int iCount=1; iCount<=noOfMachines; iCount++){
			
			logger.println("Machine:" + iCount + " : ");
			// Each machine starts at whatever record, and whatever position in it, the previous
			// machine left.
			long curRecTaxId = (Long)((ArrayList)taxIdArrList.get(countTaxId)).get(0);
			logger.println("Current tax id: " + curRecTaxId);
			long startTaxId = (Long)((ArrayList)taxIdArrList.get(countTaxId)).get(0);
			long startGeneIdCount = (Long)((ArrayList)taxIdArrList.get(countTaxId)).get(2);
			boolean weightExceeded = false;
			
			long requiredWeight = dividedWeight;
			long achievedWeight = 0;
			
			// The last machine takes everything left, up to the last gene of the last taxid, so
			// remainders from the integer division are not lost.
			if(iCount == noOfMachines){
				endTaxId = (Long)((ArrayList)taxIdArrList.get(taxIdArrList.size()-1)).get(0);
				logger.println("endTaxId: " + endTaxId);
				endGeneIdCount = (Long)((ArrayList)taxIdArrList.get(taxIdArrList.size()-1)).get(1);
				logger.println("endGeneIdCount: " + endGeneIdCount);
			}else{
				try{
					
					while(!weightExceeded){
						
						long curRecGeneCount = (Long)((ArrayList)taxIdArrList.get(countTaxId)).get(1);
						long curRecCurGeneCount = (Long)((ArrayList)taxIdArrList.get(countTaxId)).get(2);
						// Genes still unassigned in this taxid. Count 10 with position 4 leaves 7.
						long genesInCurrRec = curRecGeneCount - curRecCurGeneCount + 1;
						
						currentWeight = genesInCurrRec * (genesInCurrRec-1)/2;
						
						// The whole remainder of this taxid fits, so it is consumed and the next
						// taxid is tried.
						if(currentWeight < requiredWeight){
							achievedWeight = achievedWeight + currentWeight;
							requiredWeight = requiredWeight - currentWeight;
							countTaxId++;
							
							if(countTaxId < taxIdArrList.size())
							   curRecTaxId = (Long)((ArrayList)taxIdArrList.get(countTaxId)).get(0);
							endTaxId = curRecTaxId;
							continue;
						}

						/* If the weight for taxid is larger than the remaining
						 * required weight - calculate gene id where the range will be ended
						*/
						long a = 1, b, c;
						// Coefficients of x^2 + bx + c = 0 for n remaining genes and the weight
						// still to cover; the root is the number of genes after the record's
						// current position where this machine's range stops.
						b = -1*(2*genesInCurrRec-4);
						c = (genesInCurrRec * genesInCurrRec -(4*genesInCurrRec) + 2 - (2 * (currentWeight - requiredWeight)));
						
						// When fewer pairs are needed than there are remaining genes, the range
						// ends at the record's current position instead of a solved offset.
						if(requiredWeight >= genesInCurrRec)
						{	
							resultGeneId = curRecCurGeneCount + solve(a, b, c);
						}
						else
							resultGeneId = curRecCurGeneCount;
						
						/* endGeneIdCount is the position of the range's last gene in the recently fetched taxid
						 * The next machine starts at the position after it
						 */
						endGeneIdCount = resultGeneId;
						
						/* Replace the currently processed taxid record's current gene position with endGeneIdCount + 1
						 * This will be used in the next for loop 
						 */
						ArrayList replaceRecAList = new ArrayList();
						replaceRecAList.add(new Long(curRecTaxId));
						replaceRecAList.add(new Long(curRecGeneCount));
						replaceRecAList.add(new Long(endGeneIdCount + 1));
						// The range ends inside this taxid, so the record is rewritten and the
						// next machine starts right after endGeneIdCount. Otherwise the taxid is
						// used up.
						if(resultGeneId < curRecGeneCount){
							taxIdArrList.remove(countTaxId);
							taxIdArrList.add(countTaxId, replaceRecAList);
						}
						else{
							replaceRecAList.clear();
							countTaxId++;
						}
						weightExceeded = true;
						achievedWeight = dividedWeight;	// Reset achieved weight because range completed for current machine
					}
					
				}catch(IndexOutOfBoundsException iob){
					logger.println("java.lang.IndexOutOfBoundsException : " + iob);
					iob.printStackTrace();
					logger.close();
					prOutFile.close();
					System.exit(1);
				}
				
				endTaxId = curRecTaxId;
					
			}
			
			try
			{
				startGeneId = getEndGeneID(startTaxId,startGeneIdCount);
				endGeneId = getEndGeneID(endTaxId,endGeneIdCount);							
			}
			catch(SQLException sqlexcp)
			{
				logger.println("SQLException occured: " + sqlexcp);
				sqlexcp.printStackTrace();
				logger.close();
				prOutFile.close();
				System.exit(1);
			}
				
			// ORDER OF INPUT IN THE OUTPUT FILE
			//    StartTaxid 		EndTaxid 		Start-GeneId	End-GeneId
			//    ==========     =========   	==========		=========
			
			prOutFile.println(String.valueOf(startTaxId)+"\t"+endTaxId+"\t"+startGeneId+"\t"+endGeneId);
			
		}
	}
	
	public static long solve(long a, long b, long c){
		
		logger.println("Solving equation for a,b,c: " + a + ", " + b + " and " + c);
		long discriminant = b * b - 4 * a * c;
		
		long root1 = 0;
		long root2 = 0;
		// Casting to long truncates toward zero. For n=5, currentWeight 10, requiredWeight 6:
		// b=-6, c=-1, discriminant 40, roots 6.16 and -0.16, giving 6 and 0.
		root1 = (long)((-(b) + Math.sqrt(discriminant))/(2 * a)); 
		root2 = (long)((-(b) - Math.sqrt(discriminant))/(2 * a));
		
		logger.println("Solutions are: " + root1 + " and " + root2);
		
		// The smaller root wins when not negative: 0 ends the range on the first gene. A negative
		// discriminant makes Math.sqrt return NaN, and NaN cast to long is 0.
		if(root2 >= 0)
			return root2;
		else
			return root1;
	}
	
	private static long populateTaxArrList(){
		
		long totalWeight = 0;
		long dividedWeight = 0;
		long currentTaxIdWeight = 0;
		long curCount = 1;
		ArrayList taxIdRec;
		try{
			
			Statement stmtRdOnly = sConnection.createStatement();
			// Ordering by taxid makes each machine's range a contiguous run of taxids.
			ResultSet taxGenesCountCursor = stmtRdOnly.executeQuery("select GPI_LOCAL_TAXID,count(distinct gpi_geneid) from GENE_PMIDS " +
			"group by GPI_LOCAL_TAXID order by GPI_LOCAL_TAXID");
			
			while(taxGenesCountCursor.next()){
				
				taxIdRec = new ArrayList();
				long taxid = taxGenesCountCursor.getLong(1);
				long geneCount = taxGenesCountCursor.getLong(2);
				taxIdRec.add(new Long(taxid));
				taxIdRec.add(new Long(geneCount));
				taxIdRec.add(new Long(curCount));
				taxIdArrList.add(taxIdRec);
				logger.println("geneCount for taxid " + taxid + " is " + geneCount);
				// A taxid's weight is the number of gene pairs n(n-1)/2. Counts 4 and 5 give 6 +
				// 10 = 16, so two machines get 8 each.
				currentTaxIdWeight = (geneCount * (geneCount - 1))/2;
				logger.println("Weight for taxid " + taxid + " is : " + currentTaxIdWeight);				
				totalWeight += currentTaxIdWeight;
			}
			logger.println("Total Weight: " + totalWeight);
			
			// noOfMachines must not be zero. If the query fails, the run stops with status 1.
			dividedWeight = totalWeight/noOfMachines;
			
		}catch(SQLException sqlexcp){
			logger.println("SQLException has occured: " + sqlexcp);
			logger.close();
			prOutFile.close();
			System.exit(1);
		}
		return dividedWeight;
	}
}
/* end of class*/
