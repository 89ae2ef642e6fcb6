<%@ page contentType="text/html;charset=ISO-8859-1" import="java.util.Collections, co.com.zalmeto.sla.apphub.api.session.SessionBean, org.springframework.web.context.support.WebApplicationContextUtils" %>
<%
    SessionBean ssn = WebApplicationContextUtils.getRequiredWebApplicationContext( application ).getBean( SessionBean.class );
    Integer visits = (Integer) ssn.getAttribute( "visits" );
    visits = visits == null ? 1 : visits + 1;
    ssn.setAttribute( "visits", visits );
%>
<!DOCTYPE html>
<html>
<head><title>Visits</title></head>
<body>
<p class="visits">Visits: <%= visits %></p>
<a class="secure" href="/web/visits.jsp?<%= ssn.safeQueryString( "order=42&item=book" ) %>">A secure link</a>
<ul class="parameters">
<% for ( String name : Collections.list( request.getParameterNames( ) ) ) { %>
<li><%= name %>=<%= request.getParameter( name ) %></li>
<% } %>
</ul>
</body>
</html>
