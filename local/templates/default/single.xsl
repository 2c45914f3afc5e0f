<?xml version="1.0" encoding="UTF-8"?>
<!-- Default template of a single-source validation report (render tool, Saxon, chart extension). -->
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
    <xsl:variable name="source" select="key('resource', @sourceRefs)"/>
    <xsl:variable name="img">
      <chart:pieChart name="chart" title="Assertions" width="400" height="200"
          outDir="$outDir" resourcesDir="$resourcesDir" reportName="$reportName">
        <chart:series label="COMPLIANT" color="green" value="count(//r:assertion[@code='COMPLIANT'])"/>
        <chart:series label="NOT COMPLIANT" color="red" value="count(//r:assertion[@code='NOT COMPLIANT'])"/>
        <chart:series label="ERROR" color="orange" value="count(//r:assertion[@code='ERROR'])"/>
        <chart:series label="NOT APPLICABLE" color="gray" value="count(//r:assertion[@code='NOT APPLICABLE'])"/>
      </chart:pieChart>
    </xsl:variable>
    <html>
      <head>
        <title>Validation report: <xsl:value-of select="$source/@name"/></title>
        <link rel="stylesheet" type="text/css" href="{$resourcesDir}report.css"/>
      </head>
      <body>
        <h1>Validation report</h1>
        <table>
          <tr><th>Source</th><td><a href="{$source/@xlink:href}"><xsl:value-of select="$source/@name"/></a></td></tr>
          <tr><th>Policies</th><td><xsl:value-of select="key('resource', tokenize(@tpRefs, ' '))/@name" separator=", "/></td></tr>
          <tr><th>Result</th><td class="{translate(@code, ' ', '_')}"><xsl:value-of select="@code"/></td></tr>
          <tr><th>Time</th><td><xsl:value-of select="@startTime"/> (<xsl:value-of select="@duration"/>)</td></tr>
        </table>
        <p><img src="{$img}" alt="Assertion results"/></p>
        <table>
          <tr><th>Assertion</th><th>Severity</th><th>Result</th><th>Hint</th><th>Location</th></tr>
          <xsl:for-each select="r:results/r:result/r:assertions/r:assertion">
            <tr>
              <td><xsl:value-of select="key('resource', @definitionRef)/@name"/></td>
              <td><xsl:value-of select="@severityName"/></td>
              <td class="{translate(@code, ' ', '_')}"><xsl:value-of select="@code"/></td>
              <td><xsl:value-of select="r:hint"/></td>
              <td><xsl:for-each select="r:location">
                <xsl:value-of select="key('resource', @documentRef)/@name"/>
                <xsl:if test="@line">, line <xsl:value-of select="@line"/></xsl:if>
                <br/><code><xsl:value-of select="@xpointer"/></code>
              </xsl:for-each></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
