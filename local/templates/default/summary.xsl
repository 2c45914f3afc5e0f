<?xml version="1.0" encoding="UTF-8"?>
<!-- Default template of a summary validation report: one line per source, linked to its sub-report. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:r="http://ixretia.com/2007/10/soa/policy/report" xmlns:xlink="http://www.w3.org/1999/xlink"
    xmlns:chart="java:/com.ixretia.policy.saxon.extension.chart.ChartExtension"
    extension-element-prefixes="chart" exclude-result-prefixes="r xlink">

  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="reportName"/>
  <xsl:param name="outDir"/>
  <xsl:param name="resourcesDir"/>
  <xsl:key name="resource" match="r:resource" use="@id"/>

  <xsl:template match="/r:validation">
    <xsl:variable name="img">
      <chart:pieChart name="chart" title="Sources" width="400" height="200"
          outDir="$outDir" resourcesDir="$resourcesDir" reportName="$reportName">
        <chart:series label="COMPLIANT" color="green" value="count(r:results/r:result[@code='COMPLIANT'])"/>
        <chart:series label="NOT COMPLIANT" color="red" value="count(r:results/r:result[@code='NOT COMPLIANT'])"/>
        <chart:series label="ERROR" color="orange" value="count(r:results/r:result[@code='ERROR'])"/>
        <chart:series label="NOT APPLICABLE" color="gray" value="count(r:results/r:result[@code='NOT APPLICABLE'])"/>
      </chart:pieChart>
    </xsl:variable>
    <html>
      <head>
        <title>Validation summary</title>
        <link rel="stylesheet" type="text/css" href="{$resourcesDir}report.css"/>
      </head>
      <body>
        <h1>Validation summary</h1>
        <table>
          <tr><th>Policies</th><td><xsl:value-of select="key('resource', tokenize(@tpRefs, ' '))/@name" separator=", "/></td></tr>
          <tr><th>Result</th><td class="{translate(@code, ' ', '_')}"><xsl:value-of select="@code"/></td></tr>
          <tr><th>Time</th><td><xsl:value-of select="@startTime"/> (<xsl:value-of select="@duration"/>)</td></tr>
        </table>
        <p><img src="{$img}" alt="Source results"/></p>
        <table>
          <tr><th>Source</th><th>Result</th></tr>
          <xsl:for-each select="r:results/r:result">
            <xsl:variable name="report" select="replace(tokenize(@xlink:href, '[/\\]')[last()], '\.[^.]*$', '')"/>
            <tr>
              <td><a href="{$resourcesDir}{$report}.html"><xsl:value-of select="key('resource', @sourceRef)/@name"/></a></td>
              <td class="{translate(@code, ' ', '_')}"><xsl:value-of select="@code"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
