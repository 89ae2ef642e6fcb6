<% response.sendRedirect(request.getScheme() + "://" + request.getHeader("Host") + "%p{app}/web/page?from=redirect#top"); %>
