<%@ page contentType="text/html;charset=ISO-8859-1" %>
<!DOCTYPE html>
<html>
<head><title>Page</title></head>
<body>
<h1 class="page">A JSP page of %e{app.name} on %p{environment}</h1>
<p class="links">Hub %p{apphub}, app root %p{app}.</p>
<p>Rendered at <%= request.getRequestURI() %>, static files at %p{static}.</p>
</body>
</html>
