/*
 * Splits the gene-pair workload in the GENE_PMIDS table across a given number of machines and
 * writes one taxid/gene-id range per machine to TaxIdRanges.txt, logging progress to
 * correlationGeneRange.log. main reads six command-line arguments, opens a JDBC connection held in
 * a static field, then runs calcRanges. populateTaxArrList loads per-taxid distinct gene counts
 * into the shared static list and returns the total pair weight divided by the machine count.
 * calcRanges walks that list, either taking whole taxids or solving a quadratic for a cut point
 * inside one, and rewrites the list's position field so the next machine starts after the cut;
 * getEndGeneID turns each position into an actual gene id.
 */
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
	 * Each element is an ArrayList of three Longs, [taxid, gene count, next gene position], in
	 * ascending taxid order; calcRanges replaces elements in place as ranges are cut.
	 */
	private static ArrayList taxIdArrList = new ArrayList();
	private static long noOfMachines;
	private static String dbURL;
	private static String driverName;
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

	public static void main(String[] args) 
	{
		try
		{
			// Both files are overwritten on each run. FatalException and SQLException are only
			// logged and fall through to closing the files, while the file errors end the run with
			// status 1.
			prOutFile = new PrintWriter(new FileOutputStream("TaxIdRanges.txt", false));
			logger = new PrintWriter(new FileOutputStream("correlationGeneRange.log",false));
			logger.println("inside main");
			processCommandArguments(args);
			logger.println("exiting main");
			// The connection is kept in a static field because getEndGeneID and populateTaxArrList
			// use it without taking it as a parameter.
			sConnection = connect(driverName, dbURL, user, passwd);
			calcRanges();
			sConnection.close();
		}
		catch(FatalException fexcp)
		{
			logger.println("FatalException: " + fexcp);           
		}
		catch(SQLException sqlexcp)
		{
			 logger.println("SQLException: " + sqlexcp);
		}
		catch(FileNotFoundException fnf)
		{
			 // The log is not open yet, so the error goes to the console.
			 System.out.println("FileNotFoundException: " + fnf);
			 System.exit(1);
		}
		catch(AccessControlException acexcp)
		{
			 System.out.println(" There are insufficient file creation permissions in current directory. \n AccessControlException: " + acexcp);
			 System.exit(1);
		}
		logger.close();
		prOutFile.close();
	}

	private static void processCommandArguments(String[] args) 
	{
		// Expected order: machine count, user, password, driver class, JDBC URL, database type
		// ("Oracle" or "MySQL"); fewer than six arguments exit with status 1.
		if (args.length < 6) {
			logger.println("Insufficient arguments");
			logger.close();
			System.exit(1);
		}
		// A non-numeric first argument throws NumberFormatException, which main does not catch.
		noOfMachines = Long.valueOf(args[0]).longValue();
		logger.println("The no of machines is : " + noOfMachines);

		user = args[1];
		passwd = args[2];
		driverName = args[3];
		dbURL = args[4];
		dbType = args[5];

		//To print command line args.
		logger.println("User: " + user);
		logger.println("Password:  ********");
		logger.println("Driver:  " + driverName );
		logger.println("dbURL:  " + dbURL);
		logger.println("Database type: " + dbType);

	}

	public static Connection connect(String driverName, String dbURL, String userName, String passWord) throws FatalException
	{
		Connection connect = null;

		try {
			logger.println("Driver name: " + driverName);
			logger.println("dbURL name: " + dbURL);
			logger.println("UserId: " + userName);
			logger.println("Password: ********");
			// Loading the class by name lets the driver register itself with DriverManager; a
			// missing class and a failed connection are both rethrown as FatalException.
			Class.forName(driverName);
		} catch (ClassNotFoundException e) {
			throw new FatalException("driver " + driverName + " not found");
		}

		try {
			connect = DriverManager.getConnection(dbURL, userName, passWord);
			logger.println("connection successful");
			connect.setAutoCommit(false);
		} catch (SQLException sqlEx) {
			sqlEx.printStackTrace();
			throw new FatalException("SQLException: " + sqlEx.getMessage());
		}
		return connect;
	}

	
	/**
	 * Returns the gene id at a 1-based position among the taxid's distinct gene ids in ascending
	 * order. For Oracle, after the increment, ROWNUM < limit keeps the first currentLimit rows and
	 * MAX picks the last of them; position 3 keeps rows 1 to 3 and returns the third. Any other
	 * database type throws SQLException.
	 */
	private static long getEndGeneID(long taxId, long currentLimit) throws SQLException 
	{
		logger.println("Getting GeneId for taxid=" + taxId + " GeneidCount : " + currentLimit ) ;
		currentLimit++;
		Statement stmt = sConnection.createStatement();
		long endGeneId = 0;
		ResultSet endGeneIdRS = null;
		if (dbType.equalsIgnoreCase("Oracle")) {
			endGeneIdRS = stmt.executeQuery("SELECT MAX(GPI_GENEID)FROM (SELECT GPI_GENEID FROM (SELECT DISTINCT GPI_GENEID FROM GENE_PMIDS WHERE GPI_LOCAL_TAXID = "
							+ taxId + " ORDER BY GPI_GENEID) WHERE ROWNUM < " + currentLimit + ")");
		} else if (dbType.equalsIgnoreCase("MySQL")) {
			// OFFSET skips the genes before the position, currentLimit - 2 of them.
			endGeneIdRS = stmt.executeQuery("SELECT DISTINCT GPI_GENEID FROM GENE_PMIDS WHERE GPI_LOCAL_TAXID = "+ 
					taxId + " order by GPI_GENEID LIMIT 1 OFFSET "+ (currentLimit - 2));
		} else {
			throw new SQLException("Unsupported database type: " + dbType);
		}
		endGeneIdRS.next();
		endGeneId = endGeneIdRS.getLong(1);
		stmt.close();
		return endGeneId;
	}
	
	private static void calcRanges() 
	{
		long dividedWeight = 0;  
		long currentWeight = 0 ;
		int countTaxId = 0 ;
		long resultGeneId = 0;
		long endTaxId = -1;
		long endGeneIdCount = -1; 
		long startGeneId = -1;   
		long endGeneId = -1;
		
		dividedWeight = populateTaxArrList();
		
		logger.println("Divided Weight:" + dividedWeight);
		
		prOutFile.println("StartTaxid\tEndTaxid\tStart-GeneId\tEndGeneId");
		
		for (int iCount = 1; iCount <= noOfMachines  ; iCount++) 
		{
			logger.println("Machine:" + iCount + " : ");
		
			long curRecTaxId = ((Long) ((ArrayList) taxIdArrList.get(countTaxId)).get(0)).longValue();
			logger.println("Current tax id: " + curRecTaxId);
			long startTaxId = ((Long) ((ArrayList) taxIdArrList.get(countTaxId)).get(0)).longValue();
			long startGeneIdCount = ((Long) ((ArrayList) taxIdArrList.get(countTaxId)).get(2)).longValue();
			boolean weightExceeded = false;
			long requiredWeight = dividedWeight;
			long achievedWeight=0;
		
			// The last machine ends at the last record's gene count, the final gene of the final
			// taxid, so it takes whatever weight is left, including the remainder of the integer
			// division.
			if(iCount == noOfMachines)
			{
				endTaxId = ((Long) ((ArrayList) taxIdArrList.get(taxIdArrList.size()-1)).get(0)).longValue(); 
				logger.println("endTaxId: " + endTaxId);
				endGeneIdCount = ((Long) ((ArrayList) taxIdArrList.get(taxIdArrList.size()-1)).get(1)).longValue();
				logger.println("endGeneIdCount: " + endGeneIdCount);
			}
			else
			{
				try
				{
					while (!weightExceeded)
					{
						long curRecGeneCount = ((Long) ((ArrayList) taxIdArrList.get(countTaxId)).get(1)).longValue();
						long curRecCurGeneCount = ((Long) ((ArrayList) taxIdArrList.get(countTaxId)).get(2)).longValue();
						// Counts the genes still unassigned, current one included: gene count 10
						// at position 4 leaves 7, weighing 7*6/2 = 21 pairs.
						long genesInCurrRec = curRecGeneCount - curRecCurGeneCount + 1 ;
						currentWeight = (genesInCurrRec * (genesInCurrRec-1))/2 ;

						// The whole remaining record fits, so its weight is subtracted from what
						// this machine still needs and the walk moves on to the next taxid.
						if ( currentWeight < requiredWeight)
						{
							achievedWeight = achievedWeight + currentWeight;
							requiredWeight = requiredWeight-currentWeight;
							countTaxId = countTaxId + 1 ;
							// Past the last record the taxid is left unchanged; the next loop pass
							// then calls get out of range, which the catch below turns into exit
							// status 1.
							if ( countTaxId < taxIdArrList.size() )
							{
								curRecTaxId = ((Long) ((ArrayList) taxIdArrList.get(countTaxId)).get(0)).longValue();
							}
							endTaxId = curRecTaxId;
						}
						else 
						{
							// The record holds more than is needed, so a quadratic is solved to
							// find how many genes after the current position the range takes.
							long a = 1;
							// Example: 10 remaining genes (weight 45) and 40 required give b = -16
							// and c = 100 - 40 + 2 - 10 = 52; the roots truncate to 11 and 4,
							// solve returns 4, and the range ends 4 positions after the current
							// one.
							long b = -1 * (2 * genesInCurrRec - 4) ;
							long c = (genesInCurrRec * genesInCurrRec) - (4 * genesInCurrRec) + 2 - 2 * (currentWeight - requiredWeight);
						
							// When the required weight is below the remaining gene count, the
							// range ends at the current position without solving.
							if (requiredWeight >= genesInCurrRec)
							{ 
								resultGeneId = curRecCurGeneCount + solve(a,b,c);
							}
							else
							{
								resultGeneId = curRecCurGeneCount;
							}
							endGeneIdCount = resultGeneId ;
						
							ArrayList replaceRecAList = new ArrayList();
							replaceRecAList.add(new Long(curRecTaxId));
							replaceRecAList.add(new Long(curRecGeneCount));
							replaceRecAList.add(new Long(endGeneIdCount +1));
							// If the cut falls before the record's last gene, the record is
							// rewritten with next position endGeneIdCount + 1 so the following
							// machine starts there; otherwise the record is used up and the index
							// moves past it.
							if (resultGeneId < curRecGeneCount)
							{
								taxIdArrList.remove(countTaxId);
								taxIdArrList.add(countTaxId,replaceRecAList);
							}
							else
							{
								replaceRecAList.clear();
								countTaxId = countTaxId + 1 ;
							}
							weightExceeded = true;
							achievedWeight = dividedWeight ;
						}
					}//while ends
				}
				catch( IndexOutOfBoundsException iob)
				{
					logger.println("java.lang.IndexOutOfBoundsException : " + iob);
					iob.printStackTrace();
					logger.close();
					prOutFile.close();
					System.exit(1);
				}
				endTaxId = curRecTaxId;
			}
		
			try{
				// The start taxid and position were read at the top of this pass, before any
				// rewrite, so they mark the first gene this machine takes.
				startGeneId = getEndGeneID(startTaxId,startGeneIdCount);
				endGeneId = getEndGeneID(endTaxId, endGeneIdCount);
				
			}
			catch(SQLException sqlexcp)
			{
				logger.println("SQLException occured: "+ sqlexcp);
				sqlexcp.printStackTrace();
				logger.close();
				prOutFile.close();
				System.exit(1);
			}
			
			// One tab-separated row per machine, in the column order of the header.
			prOutFile.println(startTaxId + "\t" + endTaxId + "\t" + startGeneId + "\t" + endGeneId );		
			
		}
	}
	
	/**
	 * With a=1, b=-6, c=8 the roots are 4 and 2. The smaller root is returned when it is not negative,
	 * otherwise the larger one.
	 */
	public static long solve(long a, long b, long c)
	{
		logger.println("Solving equation for a,b,c: " + a +", " +b+" and " +c);
		// A negative discriminant makes Math.sqrt return NaN, and casting NaN to long gives 0, so
		// both roots come out as 0.
		long discriminant = b * b - 4 * a * c;
		long root1 = 0;
		long root2= 0;
		// The casts truncate toward zero, so a root such as -0.16 becomes 0 and passes the
		// non-negative check below.
		root1 = (long) ((-b + Math.sqrt(discriminant)) / (2 * a));
		root2 = (long) ((-b - Math.sqrt(discriminant)) / (2 * a));
		
		logger.println("Solutions are: " + root1 +" and "+root2);

		if (root2 >= 0) 
		{
			return root2;
		} 
		else 
		{
			return root1;
		}
	}
	
	/**
	 * Each record is [taxid, gene count, next gene position], and the position starts at 1. The
	 * weight of a taxid is its gene-pair count n(n-1)/2, so 5 genes give 10. If the query fails,
	 * the run stops with status 1.
	 */
	private static long populateTaxArrList()
	{
		long totalWeight = 0;
		long dividedWeight = 0;
		long currentTaxIdWeight = 0;
		long curCount = 1 ;
		
		try
		{
		Statement stmtRdOnly = sConnection.createStatement(); 
		// One row per taxid in ascending order, so the list and the output ranges follow taxid
		// order.
		ResultSet taxGenesCountCursor = stmtRdOnly.executeQuery("select GPI_LOCAL_TAXID,count(distinct gpi_geneid) from GENE_PMIDS group by GPI_LOCAL_TAXID order by GPI_LOCAL_TAXID");
					
		while (taxGenesCountCursor.next())
		{
			ArrayList taxIdRec = new ArrayList();
			long taxid = taxGenesCountCursor.getLong(1);
			long geneCount = taxGenesCountCursor.getLong(2);
			taxIdRec.add(new Long(taxid));
			taxIdRec.add(new Long(geneCount));
			// curCount never changes here, so every record starts at its first gene.
			taxIdRec.add(new Long(curCount));
			taxIdArrList.add(taxIdRec);
			
			logger.println("geneCount for taxid " + taxid + " is "+ geneCount);
																														
			//Calculate Weight for this record
			currentTaxIdWeight = (geneCount*(geneCount-1))/2;
			logger.println("Weight for taxid " + taxid + " is : " + currentTaxIdWeight);
			totalWeight = totalWeight + currentTaxIdWeight;
		}
		logger.println("Total Weight: " +totalWeight);
		// Integer division drops the remainder, which the last machine absorbs; a machine count of
		// zero throws ArithmeticException, which this catch does not handle.
		dividedWeight = totalWeight/noOfMachines;
		}
		catch(SQLException sqlexcp)
		{ 
			logger.println("SQLException has occured: " +sqlexcp);
			logger.close();
			prOutFile.close();
			System.exit(1);
		}

		return dividedWeight;
	}
}
