/*
 * Reads the first line of /proc/meminfo and turns its digits into an int, the total RAM in the
 * unit that line shows; -1 means the file could not be read or the line was empty.
 */
package com.cydelor.common.utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class MemInfoUtils
{
  public static int getTotalMemory()
  {
    String path = "/proc/meminfo";
    String firstLine = null;
    int totalRam = -1;
    BufferedReader reader = null;
    try
    {
      FileReader fr = new FileReader(path);
      reader = new BufferedReader(fr, 8);
      firstLine = reader.readLine();
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    if (!app.helpers.AppHelpers.isEmpty(firstLine)) {
      StringBuilder totalRamBuilder = new StringBuilder();
      char[] charArray = firstLine.toCharArray();
      // Collects every digit before the first '.', keeping a leading '-' only when a digit follows
      // it, so "MemTotal:  3845312 kB" yields 3845312. A line with no digits leaves the builder
      // empty, and parseInt throws NumberFormatException.
      for (int i = 0; i < charArray.length; i++) {
        if ('-' == charArray[i]) {
          if ((totalRamBuilder.length() == 0) && (charArray[(i + 1)] >= '0') && (charArray[(i + 1)] <= '9')) {
            totalRamBuilder.append("-");
          }
        }
        if ((charArray[i] >= '0') && (charArray[i] <= '9'))
        {
          totalRamBuilder.append(charArray[i]);
        }
        if ('.' == charArray[i]) {
          break;
        }
      }
      totalRam = Integer.parseInt(totalRamBuilder.toString());
    }
    return totalRam;
  }
}
