package com.pritadex.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Runs a handler on each entry of one directory whose name matches a given prefix and suffix.
 */
public class FiledirIter
{

    File dir;

    /**
     * Classe para iteração através de arquivos de um diretório.
     * 
     * @param dirPath Caminho do diretório.
     */
    public FiledirIter(String dirPath)
    {
        dir = new File(dirPath);
    }

    /**
     * Executa o método IfaceFilePerform.filePerform para cada arquivo de um
     * diretório.
     * 
     * @param handler Objeto ao qual será aplicado o método
     *        IfaceFilePerform.filePerform.
     * @param fileNameBegins O início do nome do arquivo deve ser igual a esta string.
     * @param fileNameEnds O final do nome do arquivo deve ser igual a esta string.
     * @param passAlong Objeto passado como parâmetro para IfaceFilePerform.
     *        filePerform.
     * @return Numero de arquivos processados.
     */
    public int perform(IfaceFilePerform handler, String fileNameBegins,
            String fileNameEnds, Object passAlong)
    {
        File files[] = null;
        int cc = 0;
        try
        {
            if (!dir.isDirectory()) return 0;

            // Subdirectories are listed too and reach the handler if their names match.
            files = dir.listFiles();

            // Oldest first by modification time, so the handler sees entries in the order they
            // were last written.
            Arrays.sort(files, new Comparator<File>()
            {

                public int compare(File left, File right)
                {
                    return Long.valueOf(left.lastModified()).compareTo(
                            Long.valueOf(right.lastModified()));
                }
            });
            for (File i : files)
            {
                String name = i.getName();
                // An empty prefix and suffix match every name, which main relies on.
                if (name.startsWith(fileNameBegins) && name.endsWith(fileNameEnds))
                {
                    // Counted before the handler runs, so if it throws IOException the returned
                    // count includes the entry that failed, and the rest are skipped.
                    cc++;
                    handler.filePerform(dir.getPath() + File.separator + name,
                            passAlong);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            System.err.println(e.getMessage());
        }
        catch (IOException e)
        {
            System.err.println(e.getMessage());
        }
        catch (IllegalArgumentException e)
        {
            //ordenação inconsistente (arquivo alterado durante a ordenação)
        }
        // An IllegalArgumentException from the sort or a handler is swallowed silently; when the
        // sort fails nothing is handled and 0 is returned.
        return cc;
    }

    /**
     * Função principal.
     * 
     * @param args
     * @throws IOException
     */
    public static final void main(String args[]) throws IOException
    {
        if (args.length < 1)
        {
            System.err.println("\nUso:");
            System.err.println("\tshell$ java " + FiledirIter.class.getName()
                    + " <DIR>\n");
            System.exit(1);
        }

        IfaceFilePerform b = new IfaceFilePerform()
        {
            public int filePerform(String fName, Object passAlong)
                    throws IOException
            {
                System.out.println(fName);
                return 0;
            }
        };

        FiledirIter f = new FiledirIter(args[0]);
        f.perform(b, "", "", null);
    }

}
