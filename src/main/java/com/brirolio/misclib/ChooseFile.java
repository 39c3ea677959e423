/*
 * Lets the user pick a file of one extension, either from copies already in the app's external
 * files directory or through the system content chooser. init fixes the extension, MIME type and
 * titles; run lists the local files behind an entry that opens the chooser and shows them in a
 * popup, or opens the chooser at once when none exist. Chooser results come back through
 * fileresultthread, which processes them off the UI thread, may ask before replacing an existing
 * file and finishes in endresult. All state is static, so one selection runs at a time and
 * getresult reads the name left by the latest one.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import java.io.File;

public class ChooseFile
{
	protected static Activity activity;

	private static String extension;
	private static String intenttype;
	private static String titre1;
	private static String titre2;
	private static Fichier[] fichier;
	/**
	 * Subdirectory of the external files directory used for listing and copying; empty means the
	 * directory itself.
	 */
	public static String dirbase="";
	private static Popup popup=null;
	private static boolean isimage=false;
	private static String resultname;

	private static Runnable ending;

	public static void init(final String ext,final String type,final String t,final String t2)
	{
        activity = Misc.activity;
        extension = ext;
        intenttype = type;
        titre1 = t;
        titre2 = t2;
        isimage=false;
        // Extensions containing .jpg or .png, or starting with ".#", count as images, whose files
        // live under an images subdirectory.
        if (ext.contains(".jpg") || extension.contains(".png") || extension.startsWith(".#")) isimage=true;
	}

	public static void close()
    {
        popup.close();
    }

	public static void run(Runnable ending, final ParamRunnable fok,final ParamRunnable fcancel)
    {
        ChooseFile.ending=ending;

        // Entry 0 always opens the system chooser, so local files start at index 1.
        fichier=new Fichier[1];
        fichier[0]=new Fichier();
        fichier[0].text="Autres...";
		fichier[0].text2="";
		fichier[0].coul=Color.LTGRAY;
		fichier[0].nameimg="btn_download.png";

        // listfichiers returns the extended array; for images a second pass adds files from the
        // images subdirectory.
        fichier=Fichier.listfichiers(new File(activity.getExternalFilesDir(dirbase),""),extension,fichier,true,fok,fcancel);
		if (isimage)
		    fichier=Fichier.listfichiers(new File(activity.getExternalFilesDir("") + "/images",""),extension,fichier,true,fok,fcancel);

        if (extension.equalsIgnoreCase(".gpx"))
        {
        }

        // A length of 1 means only the chooser entry exists, so the popup is skipped and the
        // chooser opens with request code 3.
        if (fichier.length==1)
		{
            intentcall(3);
        } else
        {
            popup=new Popup();
            popup.liste=fichier;

            if (extension.contains(".jpg") || extension.contains(".png") || extension.startsWith(".#") || extension.startsWith(".mp3") || extension.startsWith(".mp4") )
            	popup.init(7,new Runnable()
				{
					@Override
					public void run()
					{
						// Picking the chooser entry opens the system chooser instead of using a
						// local file.
						if (popup.itemchoisi==0 && !extension.equalsIgnoreCase(".gpx")
								|| popup.itemchoisi==1 && extension.equalsIgnoreCase(".gpx"))
						    intentcall(3);
						else
						{
							resultname=fichier[popup.itemchoisi].file.getName();
							// Files not marked private are copied into the working directory
							// before ending runs; private ones are not copied.
							if (!fichier[popup.itemchoisi].prive)
							{
                                if (isimage)
                                {
                                    File f=new File (activity.getExternalFilesDir("") + "/images",fichier[popup.itemchoisi].file.getName());
                                    Misc.copyfile(fichier[popup.itemchoisi].file, f);
                                } else
                                {
                                    Misc.copyfileincurrent(fichier[popup.itemchoisi].file);
                                }
							}

							if (ChooseFile.ending != null) ChooseFile.ending.run();
						}

					}
				},true,0,0,0);
            else
	            popup.init(2,new Runnable()
                {
                    @Override
                    public void run()
                    {
                    	if (popup.itemchoisi==0 && extension.equalsIgnoreCase(".gpx"))
    						intentcall(3);	
    					else if (popup.itemchoisi==0 && !extension.equalsIgnoreCase(".gpx"))
                            intentcall(3);
    					else
                    	{
						    resultname=fichier[popup.itemchoisi].file.getName();
							if (!fichier[popup.itemchoisi].prive)
							{
	                            if (isimage)
	                            {
	                                File f=new File (activity.getExternalFilesDir("") + "/images",fichier[popup.itemchoisi].file.getName());
	           						Misc.copyfile(fichier[popup.itemchoisi].file, f);
	                            } else
	                            {
	                                File f=new File (activity.getExternalFilesDir("") + "/"+dirbase,fichier[popup.itemchoisi].file.getName());
	           						Misc.copyfile(fichier[popup.itemchoisi].file, f);
	                            }
							}

	    					if (ChooseFile.ending != null) ChooseFile.ending.run();
 	                    }
                    }
                },true,0,0,0);

            popup.titre(titre1);
            popup.execute();
            // The popup takes 19/20 of the screen in each direction, e.g. 1026 by 1900 on a 1080
            // by 2000 screen.
            popup.size(Misc.width*19/20, Misc.height*19/20);
        }
    }

    /**
     * Removes the entry whose absolute path matches file and refreshes the popup. The array is
     * rebuilt one shorter: dropping pos 2 from four entries keeps 0 and 1 and moves 3 to index 2.
     * With no match the array is passed back unchanged.
     */
    public static void clean(File file)
    {
    	if (ChooseFile.fichier==null) return;

    	int pos=0;
    	while (pos<ChooseFile.fichier.length && !(ChooseFile.fichier[pos].file!=null && ChooseFile.fichier[pos].file.getAbsolutePath().compareTo(file.getAbsolutePath())==0))
    		pos++;

    	if (pos<fichier.length)
		{
    		Fichier[] fichier2=new Fichier[fichier.length-1];
    		for(int i=0;i < fichier.length;i++)
    		if (i!=pos)
			{
    			if (i<pos)
    				fichier2[i]=fichier[i];
				else
					fichier2[i-1]=fichier[i];
			}

    		fichier=fichier2;
		}

    	popup.clean(fichier);
    }

	/**
	 * Opens the chooser directly with request code 5, skipping the local list.
	 */
	public static void select(Runnable ending)
	{
		ChooseFile.ending=ending;

        intentcall(5);
	}

	/**
	 * The request code comes back with the activity result; only code 3 gets the replace check in
	 * fileresultthread.
	 */
	private static void intentcall(int requestCode)
    {
        Intent intent = new Intent();
        intent.setType(intenttype);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(Intent.createChooser(intent, titre2), requestCode);
	}

	public static String getresult()
	{
		return resultname;
	}

	private static Result result;
	public static void fileresultthread(final Result pResult, final int requestCode, final int resultCode, final Intent data)
	{
		// Kept static so the UI-thread callbacks and endresult read the same result.
		result=pResult;
		Misc.openprogressdialog("En cours...");

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// traite runs on a worker thread; a false return only closes the progress dialog,
				// and ending does not run.
				if (!result.traite(requestCode,resultCode, data))
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							Misc.closeprogressdialog();
						}
					});
                    return;
                }

				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run() {
						Misc.closeprogressdialog();
                        String nomfich=isimage?dirbase+"/images/"+result.filename:dirbase+"/"+result.filename;
						// Only picks started from run (code 3) ask before overwriting an existing
						// file; declining leaves everything as it was and ending does not run.
						if (requestCode==3 && Misc.existfile(nomfich))
						{
							Alert.alerte("Attention", "Le fichier existe déjà. Voulez-vous le remplacer ?", 2,
							new ParamRunnable(null)
							{
								@Override
								public void run()
								{
		                            if (isimage)
		                                Misc.deletefile(dirbase+"/images/"+result.filename);
		                            else
		                            	Misc.deletefile(dirbase+"/"+result.filename);

		                            endresult();
								}
							}, null );
						} else
		                	endresult();
					}
				});

			}
		}).start();
	}

	/**
	 * Creates the target directory, lets the result rename itself into it and records its name. A
	 * file whose name lacks the expected extension is deleted and the name becomes empty, yet
	 * ending still runs, so callers should check getresult.
	 */
	private static void endresult()
    {
        if (isimage)
            Misc.givedir("/" + dirbase + "/images").mkdirs();
        else
            Misc.givedir("/" + dirbase).mkdirs();

        result.rename(dirbase, isimage);
        resultname=result.filename;

        if (!Fichier.hasextension(resultname,extension))
        {
            if (isimage)
                Misc.givefile(dirbase+"/images/"+resultname).delete();
            else
                Misc.givefile(dirbase+"/"+resultname).delete();

            resultname="";
        }

        if (ending!=null) ending.run();

	}

}
