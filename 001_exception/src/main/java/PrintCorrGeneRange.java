/*
 * Divides the pairwise work over the distinct genes in GENE_PMIDS among a given number of machines
 * and writes one taxid and gene-id range per machine to TaxIdRanges.txt, logging to
 * correlationGeneRange.log. main parses six arguments and opens a JDBC connection. calcRanges gets
 * per-taxid gene counts and an equal weight share from populateTaxArrList, where n genes weigh
 * n(n-1)/2 pairs. It consumes whole taxids or cuts one partway via solve, and getEndGeneID maps
 * positions to gene ids. All methods share static state: the connection, both writers, the
 * arguments and the taxid list, whose records are rewritten at each cut.
 */
import exception.FatalException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class PrintCorrGeneRange {
   
    /**
     * Each element is a list of three Longs: taxid, its distinct gene count, and the 1-based gene
     * position where the next range starts inside that taxid.
     */
    private static ArrayList taxIdArrList = new ArrayList(); 
    /**
     * Must be positive, since it divides the total weight and bounds the machine loop.
     */
    private static long noOfMachines;
    private static String dbURL;
    private static String driverName;
    private static String user;
    private static String passwd;
    private static String dbType;
    private static long rangeCount;
    private static  int taxid;
    private static String orgName;
    private static String geneCountForTaxid;
    
    /**
     * Opened first in main because argument parsing and connecting already log through it.
     */
    private static PrintWriter logger;
    private static String corrConfigFile;

    private static boolean ifCalcCorrRanges = false;
    private static Connection sConnection; 
    private static PrintWriter prOutFile;
    
    public static void main(String[] args) {

	try{
            prOutFile= new PrintWriter(new FileOutputStream("TaxIdRanges.txt")); 
	    logger = new PrintWriter(new FileOutputStream("correlationGeneRange.log",false));
	    logger.println("inside main");

	    // Runs before connect because it fills the static connection fields.
	    processCommandArguments(args);
	    logger.println("exiting main");
	    
	    
	    sConnection = connect(driverName, dbURL,
	    			user, passwd);
	    
	    calcRanges();
	    sConnection.close();

	}catch(FatalException fexcp){
	    logger.println("FatalException: "+fexcp);
	}catch(SQLException sqlexcp){
	    logger.println("SQLException: "+sqlexcp);
	}catch(FileNotFoundException fnf){
	    // The log is not open yet, so the error goes to the console.
	    System.out.println("FileNotFoundException: "+fnf);
	    System.exit(1);
	}
	logger.close();
	prOutFile.close();
    }
    
    private static void processCommandArguments(String[] args)
    {
	
	// Fewer than six arguments ends the run with status 1.
	if(args.length < 6){
	    logger.println("Insufficient arguments");
	    logger.close();
	    System.exit(1);
	}

	noOfMachines=Long.valueOf(args[0]).longValue();
	logger.println("The no of machines is : "+noOfMachines);
	
	user = args[1];
	passwd = args[2];
	driverName = args[3];
	dbURL = args[4];
	dbType = args[5];
	
	logger.println("User: "+user);
	logger.println("Password:  ********");
	logger.println("Driver:  "+driverName);
	logger.println("dbURL:  "+dbURL);
	logger.println("Database type: "+dbType);

    }

    public static Connection connect(String driverName, String dbURL,
    					String userName, String passWord)throws FatalException {

	Connection connect = null;
	try {
	    logger.println("Driver name: "+driverName);
	    logger.println("dbURL name: "+dbURL); 
	    logger.println("UserId: "+userName); 
	    logger.println("Password: ********"); 
	    
	    // Load the JDBC driver class so it registers itself with DriverManager.
	    Class.forName(driverName);
		    
	} catch (final ClassNotFoundException ex2) {
	    throw new FatalException("driver "+driverName+ " not found");

	}
	try {

	      connect = DriverManager.getConnection(dbURL, userName, passWord);
	      logger.println("connection successful");
	      // Only reads are made, so nothing is ever committed.
	      connect.setAutoCommit(false);
	} catch (final SQLException sqlEx) {
	      sqlEx.printStackTrace();
	      throw new FatalException("SQLException: " + sqlEx.getMessage());

	}
	return connect;
    }
    
    /**
     * Returns the gene id at a 1-based position among the taxid's distinct genes in ascending
     * order. For example, position 1 yields the smallest gene id.
     */
    private static long getEndGeneID(long taxId, long currentLimit)
    								throws SQLException{
    			
    	// Supports MySQL and Oracle

    	
    	// currentLimit is the position of the wanted gene among the
    	// distinct genes of the taxid. It is the limit needed to be applied
    	// to select the nth record.
    	currentLimit = currentLimit + 1;
    	// Create a statement object
    	Statement stmt = sConnection.createStatement();
    	
    	long endGeneId = 0;
    	ResultSet endGeneIdRS = null;
    	// Execute the SELECT query
    	if (dbType.equalsIgnoreCase("Oracle")){
    		// Use the Oracle-specific use of ROWNUM to get the geneId to start at   		

    		endGeneIdRS = stmt.executeQuery
    					("SELECT MAX(GPI_GENEID)FROM (SELECT GPI_GENEID FROM " +
    							"(SELECT DISTINCT GPI_GENEID FROM " +
    							"GENE_PMIDS " +
    							"WHERE GPI_LOCAL_TAXID = " +taxId+ 
    							" ORDER BY GPI_GENEID) WHERE ROWNUM < "+
    							currentLimit+ ")");

    	}

    	else if (dbType.equalsIgnoreCase("MySQL")){
      	    // Use the MySQL LIMIT statement to get the geneid to start at
      	    // OFFSET skips the genes before the position, currentLimit - 2 of them.
    		
    		endGeneIdRS = stmt.executeQuery
    					("SELECT DISTINCT GPI_GENEID FROM " +
    							"GENE_PMIDS " +
    							"WHERE GPI_LOCAL_TAXID = " +taxId+ 
    							" order by GPI_GENEID LIMIT 1 OFFSET "+
    							(currentLimit - 2));    	    
    	}
    	else
    		throw new SQLException("Unsupported database type: "+dbType);
    	// The position must lie inside the taxid's genes for a row to exist. For Oracle, an empty
    	// inner set yields one NULL row, which getLong reads as 0.
    	endGeneIdRS.next();
    	endGeneId=endGeneIdRS.getLong(1);    	
    	stmt.close();
    	return endGeneId;

        }
    
    
    /**
     * Each pass over a machine starts at record countTaxId and its stored position, which the
     * previous machine left there. It then advances until the required weight is covered and
     * prints the start and end as gene ids.
     */
    private static void calcRanges(){
	
	long dividedWeight = 0;
	long currentWeight=0;
	int countTaxId = 0;
	long resultGeneId = 0;
	long endTaxId = -1;
	long endGeneIdCount = -1;
        long startGeneId=-1;
	long endGeneId=-1;
	dividedWeight = populateTaxArrList();
	logger.println("Divided Weight:"+dividedWeight);
	// Tab-separated header matching the rows printed per machine.
	prOutFile.println("StartTaxid"+"\t"+"EndTaxid"+"\t"+"Start-GeneId"+"\t"+"EndGeneId");
	for(int iCount=1;iCount<=noOfMachines;iCount++)
	{
	    logger.println("Machine:"+iCount+" : ");
	    long curRecTaxId = ((Long)((ArrayList)taxIdArrList.get(countTaxId)).get(0)).longValue();
	    logger.println("Current tax id: "+curRecTaxId);
	    long startTaxId= curRecTaxId;
            long startGeneIdCount =  ((Long)((ArrayList)taxIdArrList.get(countTaxId)).get(2)).longValue();
	    boolean weightExceeded = false;
	    long requiredWeight = dividedWeight;
	    long achievedWeight = 0;
	    // The last machine takes whatever remains up to the last taxid's final gene. It therefore
	    // also absorbs any remainder lost to integer division of the weight.
	    if (iCount==noOfMachines)
		{
	        endTaxId = ((Long)((ArrayList)taxIdArrList.get(taxIdArrList.size()-1)).get(0)).longValue();
		logger.println("endTaxId: "+endTaxId);
		endGeneIdCount =((Long)((ArrayList)taxIdArrList.get(taxIdArrList.size()-1)).get(1)).longValue();
		logger.println("endGeneIdCount: "+endGeneIdCount);
		}
	    else{
	    try{
	       
	    while(!weightExceeded)
  	    {
		long curRecGeneCount = ((Long)((ArrayList)taxIdArrList.get(countTaxId)).get(1)).longValue();
		logger.println("Total no of genes : "+curRecGeneCount);
		long curRecCurGeneCount = ((Long)((ArrayList)taxIdArrList.get(countTaxId)).get(2)).longValue();
		logger.println("Current Gene Count : "+curRecCurGeneCount);
		long genesInCurrRec = curRecGeneCount - curRecCurGeneCount + 1;
		logger.println("genesInCurrRec: "+genesInCurrRec);
		// Pairs among the genes still unassigned in this record, for example 10 remaining genes
		// give 45.
		currentWeight = (genesInCurrRec*(genesInCurrRec-1))/2;
		logger.println("currentWeight in record: "+currentWeight);
		// A record lighter than what is still needed is taken whole, and the shortfall carries to
		// the next taxid.
		if(currentWeight < requiredWeight)
		{
			logger.println("current wt less than required wt");
			logger.println("required wt: "+requiredWeight);
            	achievedWeight = achievedWeight + currentWeight;
            	requiredWeight = requiredWeight - currentWeight;
            	logger.println("required wt: "+requiredWeight);
            	countTaxId=countTaxId+1;
			    
			    // Past the last record the next lookup at the loop head throws, and the catch
			    // below ends the run.
			    if(countTaxId < taxIdArrList.size())
			    {	curRecTaxId = ((Long)((ArrayList)taxIdArrList.get(countTaxId)).get(0)).longValue();}
			    endTaxId = curRecTaxId;

		}
		else
		{ 
			logger.println("current wt greater than required wt");
			long a=1;
			// Example: 10 remaining genes, weight 45, 20 required gives b = -16 and c = 100 - 40 +
			// 2 - 50 = 12. The roots then truncate to 15 and 0, so solve returns 0.
			long b=-1*((2*genesInCurrRec)-4);
			long c=(genesInCurrRec*genesInCurrRec)-(4*genesInCurrRec)+2-(2*(currentWeight - requiredWeight));
			/* The root of the quadratic equation is the number of genes after
			 * the current position where the range ends, when the required
			 * weight is at least genesInCurrRec; otherwise the range ends at the
			 * current position.
			 */
			if(requiredWeight >= genesInCurrRec)
				resultGeneId=curRecCurGeneCount+solve(a,b,c);
			else
				resultGeneId = curRecCurGeneCount;
			logger.println("endGeneIdCount after solving equation: "+resultGeneId);
			ArrayList replaceRecAList = new ArrayList();
		    replaceRecAList.add(new Long(curRecTaxId));
		    replaceRecAList.add(new Long(curRecGeneCount));
		    // The next range in this taxid resumes one position after the cut.
		    replaceRecAList.add(new Long(resultGeneId+1));
		    // The record is rewritten only while genes remain after the cut, otherwise the taxid
		    // is finished and skipped.
		    if(resultGeneId < curRecGeneCount){
		    	taxIdArrList.remove(countTaxId);
		    	taxIdArrList.add(countTaxId,replaceRecAList);
		    	}
		    else{
		    	replaceRecAList.clear();
		    	countTaxId = countTaxId+1;
		    }
		    endGeneIdCount = resultGeneId;
		    endTaxId = curRecTaxId;
		    weightExceeded = true;
		    achievedWeight = dividedWeight;
		}
		
  	    }
	    }
	    catch(IndexOutOfBoundsException iob)
	    {
		logger.println("java.lang.IndexOutOfBoundsException : "+iob);
		iob.printStackTrace();
		logger.close();
		prOutFile.close();
		System.exit(1);
		
	    }
	    
	}
	try{
    	// Both positions are 1-based counts within their taxids and must be turned into real gene
    	// ids.
    	startGeneId = getEndGeneID(startTaxId, startGeneIdCount);
    	endGeneId = getEndGeneID(endTaxId, endGeneIdCount);
	 }
	 catch(SQLException sqlexcp){
		 logger.println("SQLException occured: "+sqlexcp);
		 sqlexcp.printStackTrace();
		 logger.close();
		 prOutFile.close();
		 System.exit(1);
	 }
   	   
    	prOutFile.println(String.valueOf(startTaxId)+"\t"+endTaxId+"\t"+startGeneId+"\t"+endGeneId);
	}
}

    
    /**
     * Returns a root of ax² + bx + c, truncated toward zero by the cast to long. A negative
     * discriminant gives NaN, which casts to 0.
     */
    public static long solve(long a,long b,long c)
    {
	logger.println("Solving equation for a,b,c: "+a+", "+b+" and "+c);
	long resultGeneId=0;
	long discriminant = (b*b)-(4*a*c);
	long root1 = 0;
	long root2 = 0;
	root1 = (long) ((-b+Math.sqrt(discriminant))/(2*a));
	root2 = (long) ((-b-Math.sqrt(discriminant))/(2*a));
	logger.println("Solutions are: "+root1+" and "+root2);
	// The smaller root is preferred whenever it is not negative; 0 ends the range on the first gene.
	if(root2 >= 0)
	    resultGeneId = root2;
	else
	    resultGeneId = root1;
	return resultGeneId;
    }
    private static long populateTaxArrList()
	{
    	
    	long totalWeight = 0;
    	long dividedWeight = 0;
    	long currentTaxIdWeight = 0;
    	long curCount=1;
    	try{
    		
	    // Taxids arrive in ascending order, which fixes the order in which calcRanges assigns
	    // them.
	    Statement stmtRdOnly = sConnection.createStatement();
	    ResultSet taxGenesCountCursor = stmtRdOnly.executeQuery("select GPI_LOCAL_TAXID," +
	    				"count(distinct gpi_geneid) from GENE_PMIDS " +
	    				"group by GPI_LOCAL_TAXID " +
	    				"order by GPI_LOCAL_TAXID");
	     
	    while (taxGenesCountCursor.next())
	    {
    		ArrayList taxIdRec = new ArrayList();
            	long taxid = taxGenesCountCursor.getLong(1);
            	long geneCount = taxGenesCountCursor.getLong(2);
            	taxIdRec.add(new Long(taxid));
            	taxIdRec.add(new Long(geneCount));
            	// Every taxid starts unassigned at position 1.
            	taxIdRec.add(new Long(curCount));
            	taxIdArrList.add(taxIdRec);
            	currentTaxIdWeight = (geneCount*(geneCount-1))/2;
            	logger.println("Weight for taxid "+taxid+" is : "+currentTaxIdWeight);
	    	totalWeight = totalWeight + currentTaxIdWeight;
        	}
	    
	    logger.println("Total Weight: "+totalWeight);
	    // Integer division, for example total 100 over 3 machines gives 33 per machine.
	    dividedWeight = totalWeight / noOfMachines;
	    return dividedWeight;
	
    	}
    	catch(SQLException sqlexcp){
    		// On failure no ranges are computed: both files are closed and the run exits with status 1.
    		logger.println("SQLException has occured: "+sqlexcp);	
    		logger.close();
    		prOutFile.close();
    		System.exit(1);
    	}
    	return dividedWeight;
	}
  }
